/*
 * Registers the per-user auto-save interval for documents, with a static reader that takes a form.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.mis.core.IForm;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：单据自动保存的间隔秒数，0 为关闭
 */
@Component
public class TranAutoSave implements IUserOption {

    @Override
    public String getTitle() {
        return "单据自动保存";
    }

    /** 当前用户设置的秒数，未设置时为空字符串 */
    public static String getSecond(IForm form) {
        // Passes the form where UserOptions expects a handle. The seconds come back as the raw
        // stored string, not a number.
        return UserOptions.getValue(form, TranAutoSave.class);
    }
}
