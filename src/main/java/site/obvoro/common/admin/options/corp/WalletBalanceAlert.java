/*
 * Registers the account-book option that raises an alert when the wallet balance runs low.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：钱包余额不足提醒
 */
@Component
public class WalletBalanceAlert implements IBookOption {

    @Override
    public String getTitle() {
        return "钱包余额不足提醒";
    }
}
