/*
 * Registers the account-book option for the book number assigned through the mall.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：商城分配帐套号
 */
@Component
public class TradeMallAssignCorpNo implements IBookOption {

    @Override
    public String getTitle() {
        return "商城分配帐套号";
    }
}
