/*
 * Resolves a book option's value for the handle's corp by loading the stored row keyed by corp
 * number and option key, then falling back to the option's own default; isOn builds on getValue.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.common.admin.entity.VineOptionsEntity;
import site.obvoro.common.core.other.IBookOption;

/**
 * 读取当前帐套的参数值
 */
public class CorpOptions {

    /** 当前帐套参数 option 的值，未设置时为其默认值 */
    public static String getValue(IHandle handle, IBookOption option) {
        VineOptionsEntity item = EntityOne.open(handle, VineOptionsEntity.class, handle.getCorpNo(), option.getKey()).get();
        // A missing row and a null stored value both give the default; a stored empty string is
        // returned as it is.
        return item == null || item.getValue_() == null ? option.getDefault() : item.getValue_();
    }

    /** 当前帐套参数 option 是否开启（值为 on） */
    public static boolean isOn(IHandle handle, IBookOption option) {
        // Putting the literal first avoids a NullPointerException if the value is null; the match
        // is exact, so "ON" or "On" counts as off.
        return "on".equals(getValue(handle, option));
    }
}
