/*
 * Maps a menu group to the path of its icon image, either from the enum value or from its exact
 * constant name; the String overload scans every constant and reuses the enum overload.
 */
package site.obvoro.common.utils;

import cn.cerc.mis.security.MenuGroupEnum;

/**
 * 菜单的辅助方法
 */
public class MenuUtils {

    /** 菜单分组的图标地址（相对 forms 的 images 目录） */
    public static String getGroupIcon(MenuGroupEnum group) {
        // A null group returns an empty string before the switch, which would throw
        // NullPointerException on null.
        if (group == null)
            return "";
        switch (group) {
        case 日常操作:
            return "images/menu/group_daily.png";
        case 管理报表:
            return "images/menu/group_report.png";
        case 基本设置:
            return "images/menu/group_setting.png";
        case 其它工具:
            return "images/menu/group_tools.png";
        case 管理模组:
            return "images/menu/group_module.png";
        // Any constant not listed above shares the custom-group icon.
        default:
            return "images/menu/group_custom.png";
        }
    }

    /** 以分组名称（MenuGroupEnum 的名称）取其图标地址，名称不符时为空字符串 */
    public static String getGroupIcon(String group) {
        for (MenuGroupEnum item : MenuGroupEnum.values()) {
            // Matching is case-sensitive, and a null name matches nothing, so it ends with an
            // empty string.
            if (item.name().equals(group))
                return getGroupIcon(item);
        }
        return "";
    }
}
