/*
 * Registers a book option as a Spring component whose only behaviour is the title it reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：静态会计期间启用时间
 */
@Component
public class AccInitYearMonth implements IBookOption {

    @Override
    public String getTitle() {
        return "静态会计期间启用时间";
    }
}
