/*
 * Registers the per-user option for the page shown after login, with an instance reader for the
 * calling user.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：登录后的默认首页，空为系统默认首页，自定义时为“菜单编号=菜单名称”
 */
@Component
public class UserDefaultPage implements IUserOption {

    @Override
    public String getTitle() {
        return "登录后的默认首页";
    }

    /** 当前用户的设置值 */
    public String getValue(IHandle handle) {
        // Unlike the static readers here, this is an instance method, so callers need the bean. An
        // unset option yields an empty string, which means the system home page.
        return UserOptions.getValue(handle, UserDefaultPage.class);
    }
}
