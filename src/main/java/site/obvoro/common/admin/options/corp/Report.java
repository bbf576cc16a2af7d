/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：报表设置
 */
@Component
public class Report implements IBookOption {

    @Override
    public String getTitle() {
        return "报表设置";
    }
}
