/*
 * Redirects every request for this form to FrmForgetPassword and reports the same page title.
 */
package site.obvoro.admin.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

// 重定向至FrmForgetPassword
@Component
@Scope("prototype")
@Permission("guest")
public class FrmForgetPwd extends CustomForm {

    @Override
    public IPage execute() {
        // A redirect is returned on each execute, so this form never renders content of its own.
        return new RedirectPage(this, "FrmForgetPassword");
    }

    @Override
    public String getName() {
        return "找回密码";
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
