/*
 * Registers the account-book option naming the approver in the receivables settlement flow.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：应收结算单流程审批员
 */
@Component
public class TranARWorkFlowUser implements IBookOption {

    @Override
    public String getTitle() {
        return "应收结算单流程审批员";
    }
}
