// Replacement of the cn.cerc web framework's interface of the same name: a plug-in bean that adds
// data sources to the pages its @VuiMatches names.
package cn.cerc.ui.ssr.page;

import cn.cerc.mis.core.IForm;

public interface IVuiPlugins {

    void install(VuiEnvironment environment, IForm form);
}
