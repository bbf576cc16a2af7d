/*
 * Registers a Spring-managed book option that defines nothing beyond the display title returned by
 * getTitle.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：应收应付初始化会计期间
 */
@Component
public class AccGeneralInitYearMonth implements IBookOption {

    @Override
    public String getTitle() {
        return "应收应付初始化会计期间";
    }
}
