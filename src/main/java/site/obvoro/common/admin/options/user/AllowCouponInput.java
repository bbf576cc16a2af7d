/*
 * Registers the per-user switch that lets a user enter coupons.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：允许输入优惠券，值为 on 时开启
 */
@Component
public class AllowCouponInput implements IUserOption {

    @Override
    public String getTitle() {
        return "允许输入优惠券";
    }
}
