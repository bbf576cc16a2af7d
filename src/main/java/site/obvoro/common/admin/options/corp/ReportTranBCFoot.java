/*
 * Registers a report text option and exposes a static reader for the current book's text.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：进销存单据脚注
 */
@Component
public class ReportTranBCFoot implements IBookOption {

    @Override
    public String getTitle() {
        return "进销存单据脚注";
    }

    /** 当前帐套进销存单据报表的脚注，未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Gets the bean from the application context and returns its getValue result for this
        // handle as it is.
        return Application.getBean(ReportTranBCFoot.class).getValue(handle);
    }
}
