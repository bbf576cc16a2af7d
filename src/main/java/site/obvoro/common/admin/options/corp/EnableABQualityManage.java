/*
 * Registers a book option as a Spring component, supplying only the title shown for it.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：进货单启用品质状况管理
 */
@Component
public class EnableABQualityManage implements IBookOption {

    @Override
    public String getTitle() {
        return "进货单启用品质状况管理";
    }
}
