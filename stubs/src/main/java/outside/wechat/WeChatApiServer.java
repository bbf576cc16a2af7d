// Stand-in for WeChat's open platform server (api.weixin.qq.com), which cannot be reached here: it answers
// the two web sign-in calls the program makes, /sns/oauth2/access_token and /sns/userinfo, as JSON text.
package outside.wechat;

import cn.cerc.db.core.MD5;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatApiServer {
    /** 已发出的 access_token 到其 openid 与 unionid */
    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** 已用过的授权码，每个只能换一次 access_token */
    private static final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /** 以 GET 访问 url，返回其应答 */
    public static String get(String url) {
        URI uri = URI.create(url);
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int point = pair.indexOf('=');
                if (point > 0)
                    params.put(pair.substring(0, point), URLDecoder.decode(pair.substring(point + 1), StandardCharsets.UTF_8));
            }
        }
        switch (uri.getPath()) {
        case "/sns/oauth2/access_token":
            return accessToken(params);
        case "/sns/userinfo":
            return userInfo(params);
        default:
            return error(40066, "invalid url");
        }
    }

    /** 以授权码换 access_token：openid 由 appid 与授权码得出，unionid 由授权码得出 */
    private static String accessToken(Map<String, String> params) {
        String appid = params.getOrDefault("appid", "");
        String code = params.getOrDefault("code", "");
        if (appid.isEmpty() || params.getOrDefault("secret", "").isEmpty())
            return error(40013, "invalid appid");
        if (code.isEmpty())
            return error(40029, "invalid code");
        if (!usedCodes.add(code))
            return error(40163, "code been used");
        String token = UUID.randomUUID().toString().replace("-", "");
        // WeChat gives a user the same openid for an app at every sign-in. Here the openid comes
        // from appid and code, so each new code looks like a new user.
        String openid = "o" + MD5.get(appid + ":" + code).substring(0, 27);
        String unionid = "u" + MD5.get(code).substring(0, 27);
        // The answer carries no refresh_token, unlike WeChat's. The token is kept for good even
        // though expires_in says 7200 seconds, so it never expires here.
        tokens.put(token, new String[] { openid, unionid });
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("expires_in", 7200);
        json.addProperty("openid", openid);
        json.addProperty("scope", "snsapi_login");
        json.addProperty("unionid", unionid);
        return json.toString();
    }

    private static String userInfo(Map<String, String> params) {
        String[] user = tokens.get(params.getOrDefault("access_token", ""));
        if (user == null || !user[0].equals(params.get("openid")))
            return error(40001, "invalid credential");
        JsonObject json = new JsonObject();
        json.addProperty("openid", user[0]);
        json.addProperty("nickname", "微信用户");
        json.addProperty("unionid", user[1]);
        return json.toString();
    }

    private static String error(int errcode, String errmsg) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", errcode);
        json.addProperty("errmsg", errmsg);
        return json.toString();
    }
}
