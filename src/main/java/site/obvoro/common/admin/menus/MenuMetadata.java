/*
 * Holds the code of one form for menu data; the code is set at construction and only read
 * afterwards.
 */
package site.obvoro.common.admin.menus;

/**
 * 程序中一个表单的菜单资料：表单代码
 */
public class MenuMetadata {
    private final String id;

    public MenuMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
