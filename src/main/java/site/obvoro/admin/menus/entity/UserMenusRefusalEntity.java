package site.obvoro.admin.menus.entity;

/**
 * 用户菜单的权限设定：用户的自定义角色代码即其帐号，与角色菜单的权限设定（RoleMenuBlacklistEntity）同表同栏位
 */
public class UserMenusRefusalEntity extends RoleMenuBlacklistEntity {
}
