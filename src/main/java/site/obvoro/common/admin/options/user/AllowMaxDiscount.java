/*
 * Registers the per-user option capping the discount rate a user may apply.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许的最大折扣，0 为不限
 */
@Component
public class AllowMaxDiscount implements IUserOption {

    @Override
    public String getTitle() {
        return "允许的最大折扣";
    }
}
