/*
 * Registers a book option for a custom book display name and resolves the name to show, falling
 * back to the cached short name of the corp.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：页面（如看板）上显示的帐套名称，未设置时显示帐套简称
 */
@Component
public class CustomCorpNoShowName implements IBookOption {

    @Override
    public String getTitle() {
        return "自定义帐套显示名称";
    }

    /** 当前帐套显示的名称：参数值，未设置时为帐套简称 */
    public static String getShortName(IHandle handle) {
        String value = Application.getBean(CustomCorpNoShowName.class).getValue(handle);
        // Only a zero-length value falls back to OurInfoList's short name for the handle's corp
        // number; any other text, even a single space, is shown as given.
        return value.isEmpty() ? OurInfoList.getShortName(handle.getCorpNo()) : value;
    }
}
