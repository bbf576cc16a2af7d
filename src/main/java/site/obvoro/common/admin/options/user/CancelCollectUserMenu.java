package site.obvoro.common.admin.options.user;

/**
 * 用户选项：取消收藏菜单，值为 on 时开启
 */
public class CancelCollectUserMenu {

    public String getTitle() {
        return "取消收藏菜单";
    }
}
