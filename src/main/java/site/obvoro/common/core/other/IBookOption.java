/*
 * Declares a corp option bean whose value is read through CorpOptions.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.corp.CorpOptions;

/**
 * 帐套参数：每个参数一个 bean，以其类名为代码存于帐套参数表
 */
public interface IBookOption {

    /** 参数名称 */
    String getTitle();

    /** 参数代码，即类名 */
    default String getKey() {
        // Renaming the implementing class changes this key, so values stored under the old name no
        // longer apply.
        return getClass().getSimpleName();
    }

    /** 未设置时的默认值，无则为空字符串 */
    default String getDefault() {
        return "";
    }

    /** 当前帐套此参数的值，未设置时为默认值 */
    default String getValue(IHandle handle) {
        return CorpOptions.getValue(handle, this);
    }
}
