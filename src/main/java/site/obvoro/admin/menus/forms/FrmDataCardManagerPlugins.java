/*
 * Supplies list data to the Vui pages of forms whose names match FrmDataCardManager.*, attaching
 * the UsedEnum values as "使用状态" and the ViewDisplay values as "显示选项" for list suppliers.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import org.springframework.stereotype.Component;

/**
 * 数据卡片管理 Vui 插件
 */
@Component
@VuiMatches("FrmDataCardManager.*")
public class FrmDataCardManagerPlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        environment.attachData(VuiListSupplier.class, "使用状态", UsedEnum.values());
        environment.attachData(VuiListSupplier.class, "显示选项", ViewDisplay.values());
    }

}
