package site.obvoro.common.admin.options.user;

/**
 * 用户选项：按商品勾选顺序加入单据，值为 on 时开启
 */
public class AddPartBySelectSort {
}
