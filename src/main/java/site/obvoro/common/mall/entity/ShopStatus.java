/*
 * Lists the shop states; getItems maps each ordinal, as text, to its name in declaration order, so
 * key "1" gives 营业中.
 */
package site.obvoro.common.mall.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 商城店铺状态，以序号存于店铺的 status_
 */
public enum ShopStatus {
    申请中,
    营业中,
    已停业;

    /** 序号与名称 */
    public static Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        for (ShopStatus item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }
}
