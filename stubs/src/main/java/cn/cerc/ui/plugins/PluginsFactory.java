// Replacement of the cn.cerc web framework's class of the same name: finds the plug-in beans of a page.
package cn.cerc.ui.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.ArrayList;
import java.util.List;

public class PluginsFactory {

    /** 实现 clazz 的插件中适用于页面 handle 及其帐套者 */
    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (T plugin : Application.getContext().getBeansOfType(clazz).values()) {
            List<String> corps = plugin.getSupportCorpList();
            if (plugin.setOwner(handle) && (corps == null || corps.contains(handle.getCorpNo())))
                result.add(plugin);
        }
        return result;
    }
}
