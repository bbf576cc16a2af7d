/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：启用应付科目
 */
@Component
public class EnablePaymentAccount implements IBookOption {

    @Override
    public String getTitle() {
        return "启用应付科目";
    }
}
