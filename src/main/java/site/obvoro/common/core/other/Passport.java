/*
 * Holds the fixed list of permission codes. A static block turns each DECLARED row into a DataRow
 * with group_ and name_, keyed by the code, and getItems returns a read-only view of that map.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 程序中声明的权限代码：代码到其名称 name_、分组 group_（表单的 @Permission 所用的代码）
 */
public class Passport {
    /**
     * Each row holds code, group and name in that order, and the static block reads them by
     * position.
     */
    private static final String[][] DECLARED = {
            { "acc.data.report", "财务", "财务数据报表" },
            { "admin", "系统", "系统管理员" },
            { "base.account.manage", "基本资料", "帐号管理" },
            { "base.account.update", "基本资料", "帐号资料修改" },
            { "base.product.manage", "基本资料", "商品资料管理" },
            { "issue.admin.manage", "问题管理", "问题管理员" },
            { "issue.report.manage", "问题管理", "问题报表" },
            { "issue.task.manage", "问题管理", "任务管理" },
            { "issue.ticket.manage", "问题管理", "工单管理" },
            { "logistics.data.car", "物流", "车辆资料" },
            { "other.addressbook", "其它", "通讯录" },
            { "other.system.backup", "其它", "系统备份" },
            { "other.system.logs", "其它", "系统日志" },
            { "platform.document.manage", "平台服务", "平台文档管理" },
            { "sell.base.manage", "销售", "销售基本资料" },
            { "service.base.options", "平台服务", "系统参数设置" },
            { "service.book.manage", "平台服务", "帐套管理" },
            { "service.charge.manage", "平台服务", "收费管理" },
            { "service.data.manage", "平台服务", "系统数据管理" },
            { "service.run.view", "平台服务", "运行监控" } };

    /**
     * LinkedHashMap keeps the array order for display; a repeated code would replace the earlier
     * values but keep the first position.
     */
    private static final Map<String, DataRow> ITEMS = new LinkedHashMap<>();

    static {
        for (String[] item : DECLARED)
            ITEMS.put(item[0], DataRow.of("group_", item[1], "name_", item[2]));
    }

    public static Map<String, DataRow> getItems() {
        // Callers cannot change the view, but it reflects ITEMS itself, which only the static
        // block fills.
        return Collections.unmodifiableMap(ITEMS);
    }
}
