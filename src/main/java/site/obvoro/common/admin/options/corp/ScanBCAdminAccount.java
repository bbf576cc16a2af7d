/*
 * Registers the account-book option naming the barcode administrator account.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：条码管理员帐号
 */
@Component
public class ScanBCAdminAccount implements IBookOption {

    @Override
    public String getTitle() {
        return "条码管理员帐号";
    }
}
