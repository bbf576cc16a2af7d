package site.obvoro.common.admin.options.user;

/**
 * 用户选项：显示常用菜单，值为 on 时开启
 */
public class ShowUserMenu {

    public String getTitle() {
        return "显示常用菜单";
    }
}
