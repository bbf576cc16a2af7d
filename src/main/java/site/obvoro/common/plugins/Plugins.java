/*
 * Lets plugins add links to a page's related-actions section. attachMenu finds each plugin that
 * PluginsFactory returns for the form as a MenuImpl and calls each one in turn with the same
 * section and function id.
 */
package site.obvoro.common.plugins;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 页面的插件菜单：实现 MenuImpl 的插件可在页面的相关操作中加入链接
 */
public class Plugins {

    /** 为页面某个功能加入相关操作链接的插件 */
    public interface MenuImpl extends PluginsImpl {
        void attachMenu(IForm form, UISheetUrl section, String funcId);
    }

    /** 由适用于页面 form 的各插件在 section 中加入功能 funcId 的链接 */
    public static void attachMenu(IForm form, UISheetUrl section, String funcId) {
        PluginsFactory.getPluginsList(form, MenuImpl.class).forEach(item -> item.attachMenu(form, section, funcId));
    }
}
