/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：部门默认仓别
 */
@Component
public class DeptStockDefCWCode implements IBookOption {

    @Override
    public String getTitle() {
        return "部门默认仓别";
    }
}
