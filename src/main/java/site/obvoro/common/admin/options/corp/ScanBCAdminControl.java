/*
 * Registers the account-book option that decides whether a barcode administrator may be set.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：允许设置条码管理员
 */
@Component
public class ScanBCAdminControl implements IBookOption {

    @Override
    public String getTitle() {
        return "允许设置条码管理员";
    }
}
