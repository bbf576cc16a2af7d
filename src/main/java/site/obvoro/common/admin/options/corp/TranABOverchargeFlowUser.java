/*
 * Registers the account-book option naming the approver in the over-quantity shipment flow.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：超额出货流程审批员
 */
@Component
public class TranABOverchargeFlowUser implements IBookOption {

    @Override
    public String getTitle() {
        return "超额出货流程审批员";
    }
}
