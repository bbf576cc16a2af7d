/*
 * Registers a switch-style login option and offers a static reader for the current book's setting.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：禁止保存登录帐号
 */
@Component
public class DisableAccountSave implements IBookOption {

    @Override
    public String getTitle() {
        return "禁止保存登录帐号";
    }

    /** 当前帐套此参数的值（on 或 off），未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Fetches the bean from the application context and returns its getValue result without
        // turning it into a boolean.
        return Application.getBean(DisableAccountSave.class).getValue(handle);
    }
}
