/*
 * Deprecated task-progress page, registered for menu and permission checks through its annotations
 * only; execute returns no page, and calls are passed on to the default dispatch.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Deprecated
@Description("系统任务进度管理")
@Webform(module = "Task", name = "系统任务进度", group = MenuGroupEnum.日常操作)
@Permission("service.run.view")
@Component
@Scope("prototype")
public class FrmIssueProcessManage extends CustomForm {

    @Override
    public IPage execute() throws Exception {

        // A null result means no page object is built here.
        return null;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
