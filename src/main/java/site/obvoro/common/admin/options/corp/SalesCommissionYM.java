/*
 * Registers the account-book option holding the settlement month for sales commission.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：销售提成结算月份
 */
@Component
public class SalesCommissionYM implements IBookOption {

    @Override
    public String getTitle() {
        return "销售提成结算月份";
    }
}
