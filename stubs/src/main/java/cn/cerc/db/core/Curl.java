// Replacement of the cn.cerc web framework's class of the same name: plain HTTP GET and POST that
// return the answer's text. Requests to the WeChat API host (setting wechat.api.host) are answered
// by the local stand-in outside.wechat.WeChatApiServer, and those to WeChat Pay (setting wechat.pay.host) by
// outside.wechat.WeChatPayServer, since WeChat cannot be reached here.
package cn.cerc.db.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import outside.wechat.WeChatApiServer;
import outside.wechat.WeChatPayServer;

public class Curl {
    private final HttpClient client = HttpClient.newHttpClient();

    /** GET url，返回应答文字；连接失败时为 null */
    public String doGet(String url) {
        if (isWeChat(url))
            return WeChatApiServer.get(url);
        try {
            return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** 以 data 为内容 POST url，返回应答文字 */
    public String doPost(String url, StringBuffer data) throws IOException {
        if (URI.create(url).getHost().equals(ServerConfig.getInstance().getProperty("wechat.pay.host", "api.mch.weixin.qq.com")))
            return WeChatPayServer.post(url, data.toString());
        if (isWeChat(url))
            return WeChatApiServer.get(url);
        try {
            return client.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(data.toString()))
                    .build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static boolean isWeChat(String url) {
        return URI.create(url).getHost().equals(ServerConfig.getInstance().getProperty("wechat.api.host", "api.weixin.qq.com"));
    }
}
