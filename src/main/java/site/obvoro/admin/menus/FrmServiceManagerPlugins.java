/*
 * Registered for every form whose name matches FrmServiceManager.*, it attaches the values of
 * UsedEnum to the page environment as list data under the title 使用状态.
 */
package site.obvoro.admin.menus;

import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import org.springframework.stereotype.Component;

@VuiMatches("FrmServiceManager.*")
@Component
public class FrmServiceManagerPlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        environment.attachData(VuiListSupplier.class, "使用状态", UsedEnum.values());
    }
}
