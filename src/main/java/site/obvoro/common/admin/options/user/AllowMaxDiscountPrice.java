/*
 * Registers the per-user option capping the discount amount a user may apply.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许的最大优惠金额，-1 为不限
 */
@Component
public class AllowMaxDiscountPrice implements IUserOption {

    @Override
    public String getTitle() {
        return "允许的最大优惠金额";
    }
}
