/*
 * Registers the operations-management module as a permission-checked, prototype-scoped Spring
 * component; apart from returning its readme text it adds no behaviour and hands every child
 * request to callDefault inherited from ModuleForm.
 */
package site.obvoro.admin.module;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(module = "McMenus", name = "运维管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-03-08")
public class McMenus extends ModuleForm {

    public String getModuleReadme() {
        return "管理平台的行业、角色、控制台、菜单、权限等设置";
    }

    public String _call(String child) throws Exception {
        return super.callDefault(child);
    }

}
