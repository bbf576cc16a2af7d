// Replacement of the cn.cerc web framework's class of the same name: a link <a> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UIUrl extends UIComponent {
    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIUrl setSite(String site) {
        return setHref(site);
    }

    /** 以 String.format 写成的网址 */
    public UIUrl setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UIUrl setHref(String href) {
        setProperty("href", href);
        return this;
    }

    public String getHref() {
        Object href = getProperty("href");
        return href == null ? "" : href.toString();
    }

    /** 在链接地址后加上参数 key=value（值按 UTF-8 编码） */
    public UIUrl putParam(String key, String value) {
        Object href = getProperty("href");
        String site = href == null ? "" : href.toString();
        return setHref(site + (site.contains("?") ? "&" : "?") + key + "="
                + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }

    /** 点击时先以 msg 请用户确认 */
    public UIUrl setHintMsg(String msg) {
        setProperty("onclick", String.format("return confirm('%s')", msg.replace("'", "\\'")));
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        setProperty("onclick", onclick);
        return this;
    }

    public UIUrl setTarget(String target) {
        setProperty("target", target);
        return this;
    }

    public UIUrl setText(String text) {
        setInnerText(text);
        return this;
    }

    /** 链接至 url 的 HTML 文字（text 原样） */
    public static String html(String url, String text) {
        return new UIUrl(null).setHref(url).setText(text).toString();
    }

    /** 链接至 url（含其 target）的 HTML 文字 */
    public static String html(UrlRecord url, String text) {
        return new UIUrl(null).setHref(url.getUrl()).setTarget(url.getTarget()).setText(text).toString();
    }
}
