/*
 * Gives the framework the names of its system tables through ISystemTable; the menu table name
 * comes from MenuInfoEntity.TABLE, and the public constants let other code use the same names
 * directly.
 */
package site.obvoro.start;

import cn.cerc.mis.core.ISystemTable;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;

/**
 * 系统表的表名
 */
@Component
public class SystemTable extends site.obvoro.common.core.other.SystemTable implements ISystemTable {
    /**
     * Each getter below returns one of these constants, so a change here affects both the
     * framework and any direct users.
     */
    public static final String BOOK_INFO = "s_ourinfo";
    public static final String USER_INFO = "s_userinfo";
    public static final String USER_ROLES = "s_userroles";
    public static final String ROLE_ACCESS = "s_roleaccess";
    public static final String CURRENT_USER = "s_currentuser";

    @Override
    public String getBookInfo() {
        return BOOK_INFO;
    }

    @Override
    public String getUserInfo() {
        return USER_INFO;
    }

    @Override
    public String getUserRoles() {
        return USER_ROLES;
    }

    @Override
    public String getRoleAccess() {
        return ROLE_ACCESS;
    }

    @Override
    public String getAppMenus() {
        return MenuInfoEntity.TABLE;
    }

    @Override
    public String getCurrentUser() {
        return CURRENT_USER;
    }
}
