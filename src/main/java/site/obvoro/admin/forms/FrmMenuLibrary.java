/*
 * Deprecated menu-library form kept as a redirect. Both the desktop and phone entry points send
 * the user to WebDefault.menuLibrary, and _call passes function ids to the base class's default
 * dispatch.
 */
package site.obvoro.admin.forms;

import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.ModuleForm;

/**
 * 菜单库，跳转到 WebDefault.menuLibrary
 */
@Webform(module = "my", name = "菜单库", group = MenuGroupEnum.日常操作)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-08")
@Deprecated
public class FrmMenuLibrary extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "系统常用菜单库";
    }

    @Override
    public IPage execute() throws ServiceExecuteException, WorkingException {
        return new RedirectPage(this, "WebDefault.menuLibrary");
    }

    @Override
    public IPage execute_phone() throws ServiceExecuteException, WorkingException {
        // Phone requests reuse the desktop redirect, so both paths reach the same target.
        return execute();
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
