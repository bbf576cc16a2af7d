/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：静态成本期间启用时间
 */
@Component
public class CostInitYearMonth implements IBookOption {

    @Override
    public String getTitle() {
        return "静态成本期间启用时间";
    }
}
