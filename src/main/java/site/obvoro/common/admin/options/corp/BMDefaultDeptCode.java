/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：部门档案默认部门
 */
@Component
public class BMDefaultDeptCode implements IBookOption {

    @Override
    public String getTitle() {
        return "部门档案默认部门";
    }
}
