/*
 * Registers a switch-style book option and exposes a static reader for the current book's setting.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：允许以扫码方式开立销售单，值为 on 时开启
 */
@Component
public class AllowScanBCMode implements IBookOption {

    @Override
    public String getTitle() {
        return "允许扫码开单";
    }

    /** 当前帐套此参数的值，未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Resolves the bean through Application.getBean, then returns its getValue result for this
        // handle.
        return Application.getBean(AllowScanBCMode.class).getValue(handle);
    }
}
