/*
 * Lists order source platforms, each with a display caption.
 */
package site.obvoro.common.core.other;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 订单来源平台，以名称存于店铺的 platform_
 */
public enum OrderChannel {
    OBVORO_C_MALL("示例商城");

    private final String caption;

    OrderChannel(String caption) {
        this.caption = caption;
    }

    /** 名称与显示名 */
    public static Map<String, String> getItems() {
        // LinkedHashMap keeps declaration order; each key is the constant name, the value stored
        // in platform_.
        Map<String, String> items = new LinkedHashMap<>();
        for (OrderChannel item : values())
            items.put(item.name(), item.caption);
        return items;
    }
}
