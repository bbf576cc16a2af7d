/*
 * Reads company-level switches; enableWHAccess reports whether the EnableWHAccess option is on for
 * the current company.
 */
package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.options.corp.CorpOptions;
import site.obvoro.common.admin.options.corp.EnableWHAccess;

/**
 * 帐套的功能设定
 */
public class CorpConfig {

    /** 当前帐套是否管控各用户可用的库别 */
    public static boolean enableWHAccess(IHandle handle) {
        return CorpOptions.isOn(handle, Application.getBean(EnableWHAccess.class));
    }
}
