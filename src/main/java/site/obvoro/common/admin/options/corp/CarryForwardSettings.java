/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：结转设置
 */
@Component
public class CarryForwardSettings implements IBookOption {

    @Override
    public String getTitle() {
        return "结转设置";
    }
}
