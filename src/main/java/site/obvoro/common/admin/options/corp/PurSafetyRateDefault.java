/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：安全库存采购线默认值
 */
@Component
public class PurSafetyRateDefault implements IBookOption {

    @Override
    public String getTitle() {
        return "安全库存采购线默认值";
    }
}
