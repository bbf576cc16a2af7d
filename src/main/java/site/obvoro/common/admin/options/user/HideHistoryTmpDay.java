/*
 * Registers the per-user option for how many days of hidden history may be opened temporarily.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：隐藏历史数据时，可临时开放查看的天数
 */
@Component
public class HideHistoryTmpDay implements IUserOption {

    @Override
    public String getTitle() {
        return "可临时开放查看的天数";
    }
}
