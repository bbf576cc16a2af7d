/*
 * Registers the account-book option holding the default accounting subject for product classes.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：商品分类默认会计科目
 */
@Component
public class TranDefaultAcc implements IBookOption {

    @Override
    public String getTitle() {
        return "商品分类默认会计科目";
    }
}
