/*
 * Builds public addresses in the file storage from the oss.host setting.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/**
 * 文件存储（OSS）：上传的文件以 host() + "/" + 文件名 访问
 */
public class ObvoroOss {

    /** 文件存储的网址，取自设定 oss.host */
    public static String host() {
        // A missing setting gives an empty string, so built addresses start at "/".
        return ServerConfig.getInstance().getProperty("oss.host", "");
    }

    /** 公共文件的网址，如 images/a.png；已是文件存储的网址（上传文件的地址）时照旧 */
    public static String getCommonFile(String file) {
        // Example: with host H, "images/a.png" becomes "H/common/images/a.png", while
        // "H/docs/x.jpg" is returned as is.
        if (file.startsWith(host() + "/"))
            return file;
        return String.format("%s/common/%s", host(), file);
    }
}
