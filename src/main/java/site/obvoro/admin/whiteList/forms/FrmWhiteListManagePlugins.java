/*
 * Registers the whitelist status and type enum values as named list sources, 状态枚举 and 类型枚举, for
 * each page whose form name matches FrmWhiteListManage.*.
 */
package site.obvoro.admin.whiteList.forms;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;

@Component
@VuiMatches("FrmWhiteListManage.*")
public class FrmWhiteListManagePlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        environment.attachData(VuiListSupplier.class, "状态枚举", WhiteListEntity.WhiteListStatusEnum.values());
        environment.attachData(VuiListSupplier.class, "类型枚举", WhiteListEntity.WhiteListTypeEnum.values());

    }
}
