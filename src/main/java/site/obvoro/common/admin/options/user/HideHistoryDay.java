/*
 * Registers the per-user option for how many recent days stay visible while history is hidden.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：隐藏历史数据时，仅允许查看的最近天数
 */
@Component
public class HideHistoryDay implements IUserOption {

    @Override
    public String getTitle() {
        return "仅允许查看最近天数的数据";
    }
}
