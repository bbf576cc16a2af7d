/*
 * Registers a report text option and exposes a static reader for the current book's text.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：报表靠左抬头栏
 */
@Component
public class ReportTranBETitle implements IBookOption {

    @Override
    public String getTitle() {
        return "报表靠左抬头栏";
    }

    /** 当前帐套报表靠左的抬头栏，未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Gets the bean from the application context and returns its getValue result for this
        // handle as it is.
        return Application.getBean(ReportTranBETitle.class).getValue(handle);
    }
}
