/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：成本默认会计科目
 */
@Component
public class CostDefaultAcc implements IBookOption {

    @Override
    public String getTitle() {
        return "成本默认会计科目";
    }
}
