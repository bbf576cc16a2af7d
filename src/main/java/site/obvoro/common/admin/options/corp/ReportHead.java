/*
 * Registers a report text option and exposes a static reader for the current book's text.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：报表头
 */
@Component
public class ReportHead implements IBookOption {

    @Override
    public String getTitle() {
        return "报表头";
    }

    /** 当前帐套报表的表头，未设置时为空字符串 */
    public static String getString(IHandle handle) {
        // Gets the bean from the application context and passes on its getValue result unchanged.
        return Application.getBean(ReportHead.class).getValue(handle);
    }
}
