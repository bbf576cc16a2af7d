/*
 * Holds the per-user switch for opening module sub-menus in a new window. It is neither a Spring
 * component nor an option-interface implementation, yet it is read by class name like the others.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

/**
 * 用户选项：模组子菜单默认新窗口打开，值为 on 时开启
 */
public class MenuAutoNewWindow {

    public String getTitle() {
        return "模组子菜单默认新窗口打开";
    }

    /** 当前用户是否开启此选项 */
    public static boolean isOn(IHandle handle) {
        return "on".equals(UserOptions.getValue(handle, MenuAutoNewWindow.class));
    }
}
