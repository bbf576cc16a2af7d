// Stand-in for the Alipay open platform gateway (openapi.alipay.com/gateway.do), which cannot be reached here:
// a small HTTP server on a free local port, started on first use, that knows no paid trade, so it answers
// every API call (such as alipay.trade.query) with "trade does not exist": every order stays unpaid.
package outside.alipay;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class AlipayGatewayServer {
    private static HttpServer server;

    /** 网关的网址，未启动时先启动 */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            server.createContext("/gateway.do", AlipayGatewayServer::answer);
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + "/gateway.do";
    }

    /** 应答 method 所指的接口：业务失败，交易不存在（未签名，与网关的失败应答相同） */
    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8);
        String method = "";
        for (String pair : query.split("&")) {
            if (pair.startsWith("method="))
                method = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
        }
        JsonObject error = new JsonObject();
        error.addProperty("code", "40004");
        error.addProperty("msg", "Business Failed");
        error.addProperty("sub_code", "ACQ.TRADE_NOT_EXIST");
        error.addProperty("sub_msg", "交易不存在");
        JsonObject json = new JsonObject();
        json.add(method.replace('.', '_') + "_response", error);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
