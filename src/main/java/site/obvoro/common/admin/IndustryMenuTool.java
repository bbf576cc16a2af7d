/*
 * Builds the industry's list of enabled modules by filtering the cached menu list against the
 * industry's ModuleIndustryTool.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.admin.menus.entity.MenuInfoEntity.MenuLevelEnum;
import site.obvoro.admin.system.ModuleIndustryTool;
import site.obvoro.common.cache.MenuList;

/**
 * 行业可用的菜单模组
 */
public class IndustryMenuTool {
    private final ModuleIndustryTool tool;

    public IndustryMenuTool(IHandle handle, String industryCode) {
        this.tool = new ModuleIndustryTool(handle, industryCode);
    }

    /** 行业已启用的模组（使用中的一级菜单）：代码到名称，按菜单编号 */
    public Map<String, String> getModules() {
        Map<String, String> modules = new LinkedHashMap<>();
        // Keeps first-level menus whose code the tool contains and sorts them by FormNo_, with a
        // null FormNo_ sorting as 0. Inserting into a LinkedHashMap keeps that sorted order when
        // callers iterate, e.g. FormNo_ 3 comes before 10.
        MenuList.create().stream().filter(menu -> menu.getLevel_() == MenuLevelEnum.一级 && tool.contains(menu.getCode_()))
                .sorted(java.util.Comparator.comparing(menu -> menu.getFormNo_() == null ? 0 : menu.getFormNo_()))
                .forEach(menu -> modules.put(menu.getCode_(), menu.getName_()));
        return modules;
    }
}
