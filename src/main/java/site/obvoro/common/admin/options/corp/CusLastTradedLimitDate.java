/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：客户最后交易时限
 */
@Component
public class CusLastTradedLimitDate implements IBookOption {

    @Override
    public String getTitle() {
        return "客户最后交易时限";
    }
}
