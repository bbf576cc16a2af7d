/*
 * Registers the shop-setting book option for the points granted on registering through a shop QR
 * code.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数（店铺设置）：顾客经店铺二维码注册时赠送的积分
 */
@Component
public class ShopRegisterFreeIntegral implements IBookOption {

    @Override
    public String getTitle() {
        return "注册赠送积分";
    }
}
