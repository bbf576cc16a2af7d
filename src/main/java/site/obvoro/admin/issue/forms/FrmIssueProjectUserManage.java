/*
 * Binds task projects to users. The project edit page links here with the project code. Each entry
 * point only builds a VUI environment for this form and returns its page: execute uses the search
 * environment, append and batchAppend the append environment, and delete the modify environment.
 * Access requires the admin permission.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.VuiAppendEnvironment;
import site.obvoro.common.ui.VuiModifyEnvironment;
import site.obvoro.common.ui.VuiSearchEnvironment;

@LastModified(name = "李明", date = "2023-09-12")
@Component
@Description("维护任务项目与用户绑定")
@Permission("admin")
@Scope("prototype")
@Webform(module = "Task", name = "维护任务项目与用户绑定", group = MenuGroupEnum.基本设置)
public class FrmIssueProjectUserManage extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        VuiSearchEnvironment env = new VuiSearchEnvironment(this);
        return env.getPage();
    }

    public IPage append() throws PassportCheckException {
        VuiAppendEnvironment env = new VuiAppendEnvironment(this);
        return env.getPage();
    }

    /**
     * Uses the same append environment as append; the two differ only in the entry point name.
     */
    public IPage batchAppend() throws PassportCheckException {
        VuiAppendEnvironment env = new VuiAppendEnvironment(this);
        return env.getPage();
    }

    /**
     * Delete is served by the modify environment, not a separate delete one.
     */
    public IPage delete() throws PassportCheckException {
        VuiModifyEnvironment env = new VuiModifyEnvironment(this);
        return env.getPage();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
