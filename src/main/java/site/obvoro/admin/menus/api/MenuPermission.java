/*
 * Holds a menu id and its access flags. The static table maps permission codes 0, 1 and 2 to the
 * labels for no permission, permission granted and no check needed.
 */
package site.obvoro.admin.menus.api;

import java.util.HashMap;
import java.util.Map;

public class MenuPermission {
    private static Map<Integer, String> items = new HashMap<>();
    static {
        items.put(0, "无权限");
        items.put(1, "有权限");
        items.put(2, "无需判断");
    }

    private String id; // 菜单id
    /**
     * Per-action codes for this menu; see MenusAccess.
     */
    private MenusAccess access; // 权限

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MenusAccess getAccess() {
        return access;
    }

    public void setAccess(MenusAccess access) {
        this.access = access;
    }
}
