/*
 * Registers a book option bean whose only behaviour is the title it reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：信用额度审批员
 */
@Component
public class CreditLineApproveUser implements IBookOption {

    @Override
    public String getTitle() {
        return "信用额度审批员";
    }
}
