/*
 * Both values are read once when the class loads and are empty strings when the settings are
 * missing.
 */
package site.obvoro.start.login;

import cn.cerc.db.core.ServerConfig;

/**
 * 微信开放平台网站应用（扫码登录）的 AppID 与 AppSecret，读自设置 wechat.web.appid 与 wechat.web.secret
 */
public class WeChatLoginConfig {
    public static final String WEB_APPID = ServerConfig.getInstance().getProperty("wechat.web.appid", "");
    public static final String WEB_SECRET = ServerConfig.getInstance().getProperty("wechat.web.secret", "");
}
