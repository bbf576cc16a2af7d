/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：账单自动寄送日
 */
@Component
public class AutoARApplyDay implements IBookOption {

    @Override
    public String getTitle() {
        return "账单自动寄送日";
    }
}
