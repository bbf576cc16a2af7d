/*
 * Two steps of the WeChat website login: getAccountToken trades the authorization code for an
 * access_token and openid, which the caller then passes to getUserInfo. Both methods build the
 * query with UrlRecord and fetch it through WeChatApiServer.get.
 */
package site.obvoro.start.login;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.ui.core.UrlRecord;

import outside.wechat.WeChatApiServer;

/**
 * 微信网站应用登录：以授权码换取 access_token，再取用户资料
 */
public class WeChatLoginTool {
    private static final String API = "https://api.weixin.qq.com";

    /** 以授权码 code 换取 access_token；应答含 access_token、openid，出错时含 errcode、errmsg */
    public static DataRow getAccountToken(String appid, String secret, String code) {
        UrlRecord url = new UrlRecord().setSite(API + "/sns/oauth2/access_token")
                .putParam("appid", appid)
                .putParam("secret", secret)
                .putParam("code", code)
                .putParam("grant_type", "authorization_code");
        // The reply is kept as a generic DataRow, so the caller can check errcode before reading
        // access_token.
        return new DataRow().setJson(WeChatApiServer.get(url.getUrl()));
    }

    /** 以 access_token 与 openid 取用户资料 */
    public static WeChatLoginInfo getUserInfo(String accessToken, String openid) {
        UrlRecord url = new UrlRecord().setSite(API + "/sns/userinfo")
                .putParam("access_token", accessToken)
                .putParam("openid", openid);
        return JsonCoder.gson().fromJson(WeChatApiServer.get(url.getUrl()), WeChatLoginInfo.class);
    }
}
