/*
 * Registers a report text option and exposes a static reader for the current book's text.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：对账单脚注
 */
@Component
public class ReportCheckARFoot implements IBookOption {

    @Override
    public String getTitle() {
        return "对账单脚注";
    }

    /** 当前帐套对账单的脚注，未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Gets the bean from the application context and returns its getValue result for this
        // handle as it is.
        return Application.getBean(ReportCheckARFoot.class).getValue(handle);
    }
}
