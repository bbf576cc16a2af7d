/*
 * Holds one permission code with its name, its menus and the action flags read from one row of the
 * permission list.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;

/**
 * 一个权限代码及用户对其的授权，供权限设置页面逐栏显示
 */
public class SysFunctionOpenRecord {
    private String code;
    private String name;
    private boolean execute;
    private boolean append;
    private boolean modify;
    private boolean delete;
    /**
     * Read from column Final_.
     */
    private boolean fnl;
    private boolean cancel;
    private boolean recycle;
    private boolean print;
    private boolean output;
    /**
     * Read from the Menus column as a single string.
     */
    private String menus;

    /** 由权限清单的一笔（Code_、Name_、Execute_ 等各动作、Menus）建立 */
    public SysFunctionOpenRecord(DataRow row) {
        code = row.getString("Code_");
        name = row.getString("Name_");
        // getBoolean is used for each action column, with the name of the action plus an
        // underscore as the column name.
        execute = row.getBoolean("Execute_");
        append = row.getBoolean("Append_");
        modify = row.getBoolean("Modify_");
        delete = row.getBoolean("Delete_");
        fnl = row.getBoolean("Final_");
        cancel = row.getBoolean("Cancel_");
        recycle = row.getBoolean("Recycle_");
        print = row.getBoolean("Print_");
        output = row.getBoolean("Output_");
        menus = row.getString("Menus");
    }

    /** 用此权限的菜单 */
    public String getMenus() {
        return menus;
    }
}
