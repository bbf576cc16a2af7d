/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：帐套基本资料
 */
@Component
public class BookInfo_Set implements IBookOption {

    @Override
    public String getTitle() {
        return "帐套基本资料";
    }
}
