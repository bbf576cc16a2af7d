/*
 * Builds the code-to-name maps that choice lists and grid markers use. Each method creates a fresh
 * LinkedHashMap, so keys keep the order they were put in and a caller may change its copy without
 * touching later calls. Enum-backed sets key by the constant's getKey() value or ordinal, turned
 * into a string except in the payment-type map. The other sets list fixed codes in literal order.
 */
package site.obvoro.common.core;

import site.obvoro.common.admin.bo.AnnouncementState;
import site.obvoro.common.admin.entity.OurInfoEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 各类代码（存其序号）与其显示名称
 */
public class TypeSet {

    /** 公告状态 */
    public static LinkedHashMap<String, String> getAnnouncementStatus() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (AnnouncementState item : AnnouncementState.values())
            items.put(String.valueOf(item.getKey()), item.name());
        return items;
    }

    /** 公告置顶的天数 */
    public static LinkedHashMap<String, String> getAnnouncementTopDay() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        // Code 0 means no pinning. The loop then adds 1, 3, 7 and 30, so key 7 maps to 7天.
        items.put("0", "不置顶");
        for (int day : new int[] { 1, 3, 7, 30 })
            items.put(String.valueOf(day), day + "天");
        return items;
    }

    /** 模块操作说明的数据类型 */
    public static LinkedHashMap<String, String> getManualDataType() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (ManualDataType item : ManualDataType.values())
            items.put(String.valueOf(item.getKey()), item.name());
        return items;
    }

    /** 帐套使用状态 */
    public static LinkedHashMap<String, String> getCorpNoStatus() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        // Keys are ordinals, so reordering the CorpStatus constants changes which stored code maps
        // to which name.
        for (OurInfoEntity.CorpStatus item : OurInfoEntity.CorpStatus.values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }

    /** 表格中帐套简称前的付费类型标记，正常收费者无标记 */
    public static Map<Integer, String> getGridPaymentType() {
        Map<Integer, String> items = new LinkedHashMap<>();
        for (OurInfoEntity.PaymentTypeEnum item : OurInfoEntity.PaymentTypeEnum.values()) {
            // The normal payment type gets no entry, so a lookup for its ordinal returns null and
            // the grid shows no marker. Every other type maps to a bordered orange span that holds
            // the first character of its name.
            if (item != OurInfoEntity.PaymentTypeEnum.正常收费)
                items.put(item.ordinal(), String.format(
                        "<span style='border: 1px solid #f60; color: #f60; padding: 0 0.125em; margin-right: 0.25em;'>%s</span>",
                        item.name().substring(0, 1)));
        }
        return items;
    }

    /** 缴费方式 */
    public static LinkedHashMap<String, String> getPayType() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("0", "银行转账");
        items.put("1", "支付宝");
        items.put("2", "微信");
        items.put("3", "现金");
        return items;
    }

    /** 平台费用的消费项目 */
    public static LinkedHashMap<String, String> getExpenseProject() {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("0", "平台使用费");
        items.put("1", "客制报表费");
        items.put("2", "短信费");
        items.put("3", "其它");
        return items;
    }
}
