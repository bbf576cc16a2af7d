/*
 * Registers the account-book option for the longest time a shipping order may be held.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：发运单最大滞留时间
 */
@Component
public class ShipMaxDeadMinutes implements IBookOption {

    @Override
    public String getTitle() {
        return "发运单最大滞留时间";
    }
}
