/*
 * Registers a book option bean whose only member defined here is getTitle.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：可用库存计算公式
 */
@Component
public class AvailableStockOption implements IBookOption {

    @Override
    public String getTitle() {
        return "可用库存计算公式";
    }
}
