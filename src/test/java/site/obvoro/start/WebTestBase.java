package site.obvoro.start;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;

/**
 * 以 Main.start 在空闲端口启动程序（整个测试期间一次），经 HTTP 调用表单
 */
public abstract class WebTestBase {
    private static Server server;
    private static int port;
    protected final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = Main.start(0);
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> post(String path, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    protected URI uri(String path) {
        return URI.create("http://localhost:" + port + "/forms/" + path);
    }
}
