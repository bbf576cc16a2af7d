/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：客户信用额度管控
 */
@Component
public class CusCreditLiit implements IBookOption {

    @Override
    public String getTitle() {
        return "客户信用额度管控";
    }
}
