/*
 * Registers a switch-style book option with a static shortcut that reads the current book's
 * setting.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：允许分享本帐套的商城商品，值为 on 时开启
 */
@Component
public class AllowMallShare implements IBookOption {

    @Override
    public String getTitle() {
        return "允许商城分享";
    }

    /** 当前帐套此参数的值，未设置时为空字符串 */
    public static String value(IHandle handle) {
        // Looks up the Spring bean on each call and returns its getValue result for the given
        // handle.
        return Application.getBean(AllowMallShare.class).getValue(handle);
    }
}
