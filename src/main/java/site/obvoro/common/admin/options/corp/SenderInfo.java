/*
 * Registers the account-book option holding the sender details used for shipments.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：寄件人信息
 */
@Component
public class SenderInfo implements IBookOption {

    @Override
    public String getTitle() {
        return "寄件人信息";
    }
}
