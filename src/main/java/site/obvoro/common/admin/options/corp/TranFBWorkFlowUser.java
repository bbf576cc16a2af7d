/*
 * Registers the account-book option naming the approver in the expense claim flow.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：费用报销单流程审批员
 */
@Component
public class TranFBWorkFlowUser implements IBookOption {

    @Override
    public String getTitle() {
        return "费用报销单流程审批员";
    }
}
