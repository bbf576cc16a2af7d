/*
 * Registers a switch-style book option and answers whether it is on for the current book.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：启用与 ERP 的数据同步，值为 on 时开启
 */
@Component
public class EnableSyncERP implements IBookOption {

    @Override
    public String getTitle() {
        return "启用ERP数据同步";
    }

    /** 当前帐套是否开启 */
    public static boolean isOn(IHandle handle) {
        // Reads through CorpOptions, so a missing row uses the option's default and only the exact
        // string on gives true.
        return CorpOptions.isOn(handle, Application.getBean(EnableSyncERP.class));
    }
}
