/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：启用库别权限管控，值为 on 时开启
 */
@Component
public class EnableWHAccess implements IBookOption {

    @Override
    public String getTitle() {
        return "启用库别权限管控";
    }
}
