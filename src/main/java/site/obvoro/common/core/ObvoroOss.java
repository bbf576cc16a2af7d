package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/**
 * 公共文件存储（OSS）的网址
 */
public class ObvoroOss {

    /** 存储的网址（不含结尾的 /），取自设定 oss.site */
    public static String host() {
        return ServerConfig.getInstance().getProperty("oss.site", "http://localhost:8080");
    }

    /** 公共文件的网址，如 images/a.png */
    public static String getCommonFile(String file) {
        return String.format("%s/common/%s", host(), file);
    }
}
