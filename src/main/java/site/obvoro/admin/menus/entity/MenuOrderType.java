/*
 * Two constants; reordering them would change what the stored order numbers mean.
 */
package site.obvoro.admin.menus.entity;

/**
 * 菜单的订购类型（s_menus.OrderType_ 为其序号）：标准菜单随行业授权，选购菜单另行购买
 */
public enum MenuOrderType {
    标准菜单, 选购菜单;
}
