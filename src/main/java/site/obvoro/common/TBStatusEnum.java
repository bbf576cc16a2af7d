/*
 * Document status enum plus a static map of query options, filled once when the enum class
 * initializes.
 */
package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单据状态，以序号保存于单据的 status_
 */
public enum TBStatusEnum {
    未生效,
    已生效,
    已作废,
    已送签;

    /** 查询条件的状态选项，-2 为所有状态 */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        // Put first so that "-2" leads the LinkedHashMap; the loop then adds "0" 未生效 through "3"
        // 已送签 by ordinal.
        statusMap.put("-2", "所有状态");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
