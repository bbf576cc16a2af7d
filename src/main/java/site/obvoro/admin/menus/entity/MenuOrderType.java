package site.obvoro.admin.menus.entity;

/**
 * 菜单订购类型（s_menus.OrderType_）：标准菜单人人可用，选购菜单需帐套开通
 */
public enum MenuOrderType {
    标准菜单,
    选购菜单
}
