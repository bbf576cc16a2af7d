/*
 * Registers the account-book option holding the default work year-month used by salary reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：薪资报表默认工作年月
 */
@Component
public class SalaryWorkYM implements IBookOption {

    @Override
    public String getTitle() {
        return "薪资报表默认工作年月";
    }
}
