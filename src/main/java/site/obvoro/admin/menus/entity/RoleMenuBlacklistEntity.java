/*
 * Holds the table name and a static map from each action column to its display label, filled once
 * when the class loads. The LinkedHashMap iterates in the put order below, execute_ first and
 * output_ last.
 */
package site.obvoro.admin.menus.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 角色菜单的权限设定（表 s_role_menu_blacklist）：角色在其权限代码之下各菜单可用的动作，未设定的菜单各动作皆可用
 */
public class RoleMenuBlacklistEntity {
    /** 表名 */
    public static final String TABLE = "s_role_menu_blacklist";
    /** 各动作的栏位与名称 */
    public static final Map<String, String> fieldsMap = new LinkedHashMap<>();

    static {
        fieldsMap.put("execute_", "执行");
        fieldsMap.put("append_", "增加");
        fieldsMap.put("modify_", "修改");
        fieldsMap.put("delete_", "删除");
        fieldsMap.put("final_", "审核");
        fieldsMap.put("cancel_", "撤销");
        fieldsMap.put("recycle_", "作废");
        fieldsMap.put("print_", "打印");
        fieldsMap.put("output_", "导出");
    }
}
