/*
 * Lists the platforms a bulletin can be published on as ordinal-to-name pairs.
 */
package site.obvoro.common.admin.bo;

import java.util.LinkedHashMap;

/**
 * 系统公告
 */
public class SystemBulletinAgent {

    /** 公告的发布平台，存其序号 */
    public enum Platform {
        系统平台;

        public static LinkedHashMap<String, String> getPlatformMap() {
            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            for (Platform item : values())
                items.put(String.valueOf(item.ordinal()), item.name());
            return items;
        }
    }
}
