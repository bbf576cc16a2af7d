/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：线下营销最大折扣
 */
@Component
public class OnlineToOfflineMaxScale implements IBookOption {

    @Override
    public String getTitle() {
        return "线下营销最大折扣";
    }
}
