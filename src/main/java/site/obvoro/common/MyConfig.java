/*
 * Gives static access to product settings. product() and diaoyou() each return one shared
 * instance, built when MyConfig loads. Each getter reads ServerConfig when it is called and falls
 * back to a default, keeping no copy of its own.
 */
package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 产品设置，读自 application.properties
 */
public class MyConfig {
    /**
     * Declared as Product but built as ProductObvoro, so product() returns that subclass.
     */
    private static final Product product = new ProductObvoro();

    public static Product product() {
        return product;
    }

    private static final Diaoyou diaoyou = new Diaoyou();

    /** 钓友汇（店铺二维码所指的注册站点）的设置 */
    public static Diaoyou diaoyou() {
        return diaoyou;
    }

    public static class Diaoyou {

        /** 钓友汇的网址（设置 diaoyou.website） */
        public String website() {
            return ServerConfig.getInstance().getProperty("diaoyou.website", "http://localhost:8080");
        }
    }

    /**
     * 本产品的设置
     */
    public static class Product {

        /** 外部访问本程序的网址（不含结尾的 /），如 https://www.example.com */
        public String external() {
            return ServerConfig.getInstance().getProperty("product.external", "http://localhost:8080");
        }

        /** 产品名称（设置 product.name） */
        public String name() {
            return ServerConfig.getInstance().getProperty("product.name", "obvoro");
        }

        /** 是否提供客户端 type 的下载（设置 product.client.<类别>，如 product.client.Android=true） */
        public boolean client_enabled(ClientType type) {
            // parseBoolean gives true only for "true", in any case; a missing key falls back to
            // "false". For Android the key read is product.client.Android.
            return Boolean.parseBoolean(ServerConfig.getInstance().getProperty("product.client." + type.name(), "false"));
        }

        /** 客服联系方式，每行一项：图片`标题`内容[`链接]；enabled 为 false 时无 */
        public List<String> contacts(boolean enabled) {
            String value = ServerConfig.getInstance().getProperty("product.contacts", "");
            // \R splits on any line break, so a value with two lines gives two entries. A disabled
            // call or an empty value gives an empty list, and lists from List.of cannot be
            // modified.
            return enabled && !value.isEmpty() ? List.of(value.split("\\R")) : List.of();
        }

        /** 本公司信息：company 名称、qq_list 客服QQ（逗号分隔）、report 投诉电话 */
        public Map<String, String> corp_info() {
            // LinkedHashMap keeps company, qq_list and report in that order; a missing setting
            // maps to "" rather than being left out.
            Map<String, String> items = new LinkedHashMap<>();
            for (String key : List.of("company", "qq_list", "report"))
                items.put(key, ServerConfig.getInstance().getProperty("product.corp_info." + key, ""));
            return items;
        }
    }
}
