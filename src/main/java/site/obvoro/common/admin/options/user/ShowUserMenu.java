/*
 * Registers the per-user switch that shows the frequently used menu.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：显示常用菜单，值为 on 时开启
 */
@Component
public class ShowUserMenu implements IUserOption {

    @Override
    public String getTitle() {
        return "显示常用菜单";
    }
}
