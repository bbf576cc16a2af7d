/*
 * Holds one menu entry for display: form code, number, title and menu group. All four are set once
 * in the constructor and read through getters, so an entry cannot change after it is built.
 */
package site.obvoro.common.admin.menus;

import cn.cerc.mis.security.MenuGroupEnum;

/**
 * 菜单的显示项：表单代码、序号、标题与分组
 */
public class UIMenuDisplay {
    private final String code;
    /**
     * A primitive int, so every entry has a number; unlike an object field, it can never be null.
     */
    private final int pageNo;
    private final String title;
    private final MenuGroupEnum group;

    public UIMenuDisplay(String code, int pageNo, String title, MenuGroupEnum group) {
        this.code = code;
        this.pageNo = pageNo;
        this.title = title;
        this.group = group;
    }

    public String getCode() {
        return code;
    }

    public int getPageNo() {
        return pageNo;
    }

    public String getTitle() {
        return title;
    }

    public MenuGroupEnum getGroup() {
        return group;
    }
}
