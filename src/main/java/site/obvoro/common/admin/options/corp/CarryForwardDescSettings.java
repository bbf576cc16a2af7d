/*
 * Registers a book option that holds free text, with a static reader for the current book.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：结转摘要
 */
@Component
public class CarryForwardDescSettings implements IBookOption {

    @Override
    public String getTitle() {
        return "结转摘要";
    }

    /** 当前帐套结转凭证的摘要，未设置时为空字符串 */
    public static String getDesc(IHandle handle) {
        // Gets the bean from the application context and returns its getValue result unchanged for
        // the given handle.
        return Application.getBean(CarryForwardDescSettings.class).getValue(handle);
    }
}
