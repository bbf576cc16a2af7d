// Replacement of the cn.cerc web framework's interface of the same name: a plug-in bean that adds to
// the page that declares its interface.
package cn.cerc.ui.plugins;

import java.util.List;

public interface PluginsImpl {

    /** 是否适用于页面 owner */
    default boolean setOwner(Object owner) {
        return true;
    }

    /** 适用的帐套，null 为全部 */
    default List<String> getSupportCorpList() {
        return null;
    }
}
