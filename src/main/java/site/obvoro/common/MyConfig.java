package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品设置，读自 application.properties
 */
public class MyConfig {
    private static final Product product = new Product();

    public static Product product() {
        return product;
    }

    /**
     * 本产品的设置
     */
    public static class Product {

        /** 外部访问本程序的网址（不含结尾的 /），如 https://www.example.com */
        public String external() {
            return ServerConfig.getInstance().getProperty("product.external", "http://localhost:8080");
        }
    }
}
