/*
 * Log types whose ordinals are stored in Type_ and used as option keys, so the constant order has
 * to stay fixed.
 */
package site.obvoro.mis.other;

import cn.cerc.db.core.IHandle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 操作日志的类型，日志表 Type_ 存其序号
 */
public enum HistoryType {
    系统日志,
    导出日志,
    打印日志,
    任务管理;

    /** 查询用的选项：空为所有类型，其余以序号对应名称 */
    public static Map<String, String> getOptions(IHandle handle) {
        Map<String, String> items = new LinkedHashMap<>();
        // The empty key comes first as the no-filter choice; the rest follow in declaration order,
        // for example "0" maps to 系统日志.
        items.put("", "所有类型");
        for (HistoryType item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }
}
