/*
 * Builds the parent-menu option map used by FrmModuleLink's selectors. It starts from the cached
 * MenuList, keeps only active top-level entries, orders them by It_, and maps each code to a
 * display label.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.security.menu.MenuStatusEnum;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.common.cache.MenuList;

/**
 * 获取父级模块列表
 *
 */
public class ModuleList {
    public static final String MODULEALL = "MODULEALL";

    public static Map<String, String> getMap(IHandle handle) {
        MenuList menuList = MenuList.create();
        // The LinkedHashMap keeps the It_ ordering. If a code appears twice, the first entry wins.
        return menuList.stream()
                .filter(item -> item.getLevel_() == MenuInfoEntity.MenuLevelEnum.一级 && item.getStatus_() == MenuStatusEnum.使用中)
                .sorted(Comparator.comparing(MenuInfoEntity::getIt_))
                .collect(Collectors.toMap(MenuInfoEntity::getCode_, menu -> {
                    // A non-empty remark is added in full-width brackets and cut to 10 characters
                    // plus "...". For example, "Sales" with remark "Quarterly targets" becomes
                    // "Sales（Quarterly ...）".
                    if (Utils.isNotEmpty(menu.getRemark_())) {
                        var remark = menu.getRemark_();
                        if (remark.length() > 10) {
                            remark = remark.substring(0, 10).concat("...");
                        }
                        return "%s（%s）".formatted(menu.getName_(), remark);
                    }
                    return menu.getName_();
                }, (o1, o2) -> o1, LinkedHashMap::new));
    }
}
