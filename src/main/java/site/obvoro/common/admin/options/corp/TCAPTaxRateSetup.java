/*
 * Registers the account-book option holding the value-added tax rate.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：增值税率
 */
@Component
public class TCAPTaxRateSetup implements IBookOption {

    @Override
    public String getTitle() {
        return "增值税率";
    }
}
