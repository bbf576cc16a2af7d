/*
 * Registers the per-user switch for viewing every user's operation log, with a static check for
 * the calling user.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许查看所有用户的操作日志，值为 on 时开启
 */
@Component
public class AllowViewAllUserLogs implements IUserOption {

    @Override
    public String getTitle() {
        return "允许查看所有用户的操作日志";
    }

    /** 当前用户是否开启此选项 */
    public static boolean isOn(IHandle handle) {
        // Only the exact lowercase string on enables it. An unset option reads as an empty string
        // and so counts as off.
        return "on".equals(UserOptions.getValue(handle, AllowViewAllUserLogs.class));
    }
}
