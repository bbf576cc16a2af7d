/*
 * Registers a book option bean that defines nothing except its display title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：生产方式选择
 */
@Component
public class ProduceModeSelect implements IBookOption {

    @Override
    public String getTitle() {
        return "生产方式选择";
    }
}
