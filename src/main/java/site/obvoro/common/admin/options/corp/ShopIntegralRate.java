/*
 * Registers the shop-setting book option giving the ratio of points earned per amount spent.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数（店铺设置）：消费金额获得积分的比例
 */
@Component
public class ShopIntegralRate implements IBookOption {

    @Override
    public String getTitle() {
        return "积分获取比例";
    }
}
