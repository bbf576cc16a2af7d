/*
 * Registers the per-user switch for removing menus from favourites.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：取消收藏菜单，值为 on 时开启
 */
@Component
public class CancelCollectUserMenu implements IUserOption {

    @Override
    public String getTitle() {
        return "取消收藏菜单";
    }
}
