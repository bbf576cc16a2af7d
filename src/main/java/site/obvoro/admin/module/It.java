/*
 * Registers the system-settings module, marked deprecated, as a permission-checked,
 * prototype-scoped Spring component; it appends a fixed list of form codes to the inherited menu
 * order and hands child requests to callDefault.
 */
package site.obvoro.admin.module;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Deprecated
@Webform(module = "it", name = "系统设置", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
public class It extends ModuleForm {

    public String getModuleReadme() {
        return "管理本公司帐套下的人员帐号、角色权限与系统参数设置";
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The inherited order is loaded first, so these seven form codes always land after it, in
        // exactly the order written here.
        super.loadMenuOrder(menus);
        menus.add("TFrmVineOptions");
        menus.add("TFrmTBOptions");
        menus.add("TFrmSCMAccount");
        menus.add("TFrmStartCustomerService");
        menus.add("TFrmACLockedSet");//申请锁账
        menus.add("FrmAdvert");
        menus.add("TWebSysDataCheck");
    }

    public String _call(String child) throws Exception {
        return super.callDefault(child);
    }

}
