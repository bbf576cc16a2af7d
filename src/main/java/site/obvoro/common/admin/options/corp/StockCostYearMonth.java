/*
 * Registers the account-book option naming the accounting period in which stock was initialised.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：库存初始化会计期间
 */
@Component
public class StockCostYearMonth implements IBookOption {

    @Override
    public String getTitle() {
        return "库存初始化会计期间";
    }
}
