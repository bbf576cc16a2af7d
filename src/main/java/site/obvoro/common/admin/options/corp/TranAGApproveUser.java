/*
 * Registers the account-book option naming the approver for price inquiries.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：询价审批员
 */
@Component
public class TranAGApproveUser implements IBookOption {

    @Override
    public String getTitle() {
        return "询价审批员";
    }
}
