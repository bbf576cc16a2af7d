/*
 * Builds, once at construction, the set of first-level menu codes that are in use and linked to
 * one industry code in s_menu_industry. Later calls to contains answer from that fixed set, so
 * menus linked afterwards are seen only by a new instance.
 */
package site.obvoro.admin.system;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.security.menu.MenuStatusEnum;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;

import site.obvoro.admin.menus.entity.MenuInfoEntity;

@Description("行业菜单检查工具")
public class ModuleIndustryTool {

    private final Set<String> items;

    public ModuleIndustryTool(IHandle handle, String industryCode) {
        // 转义引号与反斜杠，避免拼接 SQL 时被注入
        String safeIndustryCode = industryCode == null ? null
                : industryCode.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_ from %s", "s_menus");
        // Level and status columns store enum ordinals, so the ordinal of each enum constant is
        // what gets compared.
        ds.add("where Level_=%s and Status_=%s",
                MenuInfoEntity.MenuLevelEnum.一级.ordinal(), MenuStatusEnum.使用中.ordinal());
        ds.add("and Code_ in(select MenuCode_ from %s where IndustryCode_='%s')", "s_menu_industry", safeIndustryCode);
        ds.openReadonly();
        // Duplicate rows collapse into the set. An industry with no linked menus gives an empty
        // set, and then contains returns false for every code.
        items = ds.records().stream().map(row -> row.getString("Code_")).collect(Collectors.toSet());
    }

    public boolean contains(String moduleCode) {
        return items.contains(moduleCode);
    }

}
