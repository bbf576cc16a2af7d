/*
 * Lists withdrawal states whose ordinal is stored in status_. getItems maps ordinal text to name,
 * and getNames returns the names in ordinal order.
 */
package site.obvoro.common.finance.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 店铺提现状态，以序号存于提现单的 status_
 */
public enum BalanceStatus {
    待转账,
    已转账;

    /** 序号与名称 */
    public static Map<String, String> getItems() {
        // LinkedHashMap keeps insertion order, so keys run "0" then "1" as values() yields them.
        Map<String, String> items = new LinkedHashMap<>();
        for (BalanceStatus item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }

    /** 各状态名称，依序号 */
    public static String[] getNames() {
        return getItems().values().toArray(new String[0]);
    }
}
