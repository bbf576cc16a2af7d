// Replacement of the cn.cerc web framework's class of the same name: a url made of a site and its query parameters
// (a link, so that it may stand where a UIUrl is expected).
package cn.cerc.ui.core;

import cn.cerc.ui.vcl.UIUrl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord extends UIUrl {
    private String site;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String name;
    private String target;

    public UrlRecord() {
    }

    /** site 与链接文字 name */
    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    /** 地址 url（可为脚本）与链接文字 name */
    public static UrlRecord create(String url, String name) {
        return new UrlRecord(url, name);
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    /** 打开链接的窗口，如 _blank */
    public String getTarget() {
        return target;
    }

    @Override
    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getSite() {
        return site;
    }

    @Override
    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** 整个地址（含参数）作为 site */
    public UrlRecord setUrl(String url) {
        this.site = url;
        return this;
    }

    /** 以 String.format(format, args) 为 site */
    @Override
    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    /** 以 site 起始建立链接 */
    public static Builder builder(String site) {
        return new Builder(site);
    }

    public static class Builder {
        private final UrlRecord url = new UrlRecord();

        public Builder(String site) {
            url.setSite(site);
        }

        public Builder put(String key, String value) {
            url.putParam(key, value);
            return this;
        }

        public Builder target(String target) {
            url.setTarget(target);
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }

    @Override
    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** site 加上 ?k=v&k2=v2，参数值按 UTF-8 编码 */
    public String getUrl() {
        StringBuilder url = new StringBuilder(site == null ? "" : site);
        String separator = "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue() == null ? "" : param.getValue();
            url.append(separator).append(param.getKey()).append("=")
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            separator = "&";
        }
        return url.toString();
    }
}
