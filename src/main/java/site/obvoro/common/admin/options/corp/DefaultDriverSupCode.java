/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：司机所属主体供应商
 */
@Component
public class DefaultDriverSupCode implements IBookOption {

    @Override
    public String getTitle() {
        return "司机所属主体供应商";
    }
}
