/*
 * Holds a menu code and its permission, exposed through getters only, with no setters.
 */
package site.obvoro.admin.menus.api;

/**
 * 调用者以 JSON 传入的菜单资料
 */
public class MenuInfo {
    private String code; // 菜单代码
    private MenuPermission permission; // 权限

    public String getCode() {
        return code;
    }

    public MenuPermission getPermission() {
        return permission;
    }
}
