/*
 * Registers a report text option and exposes a static reader for the current book's text.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：报表二维码广告文
 */
@Component
public class ReportBarcode implements IBookOption {

    @Override
    public String getTitle() {
        return "报表二维码广告文";
    }

    /** 当前帐套报表二维码旁的广告文，未设置时为空字符串 */
    public static String getAd(IHandle handle) {
        // Gets the bean from the application context and returns its getValue result for this
        // handle as it is.
        return Application.getBean(ReportBarcode.class).getValue(handle);
    }
}
