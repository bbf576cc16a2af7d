/*
 * Registers the shop-setting book option giving the rate at which points offset cash.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数（店铺设置）：积分抵扣现金的汇率
 */
@Component
public class ShopIntegralExChange implements IBookOption {

    @Override
    public String getTitle() {
        return "积分抵现汇率";
    }
}
