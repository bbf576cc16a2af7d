/*
 * Renders a change-password page for the signed-in user. When the same page is posted back with
 * its confirm button, it sends the old and new passwords to a remote admin service. The header
 * shows a back link only if a returnUrl parameter is given, and the toolbar shows the user's code
 * and name from the cached user list. A successful change logs the session out and redirects to
 * the configured default page; a failure redisplays the form with the service's message.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIHintInputBox;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.start.login.AppLogout;

/**
 * Prototype scope makes Spring create a new instance of this form each time the bean is requested.
 */
@Permission
@Webform(module = "my", name = "更改我的密码", group = MenuGroupEnum.基本设置)
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-16")
public class FrmModifyPassword extends CustomForm {

    @Override
    public IPage execute() throws ServiceExecuteException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 网页引用文件
        jspPage.addScriptFile("js/sys/FrmUserLoginMobile.js");
        jspPage.addCssFile("css/FrmForgetPassword.css");
        // 电脑端样式文件
        if (!getClient().isPhone())
            jspPage.addCssFile("css/FrmForgetPassword-pc.css");
        // 菜单
        UIHeader header = jspPage.getHeader();
        String returnUrl = getRequest().getParameter("returnUrl");
        if (!Utils.isEmpty(returnUrl))
            header.addLeftMenu(returnUrl, "上级页面");
        header.setPageTitle("修改密码");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("帐号详情");
        // Fails the whole page with UserNotFindException when the cached user list has no entry
        // for the current user code, before any password handling.
        UserInfoEntity userInfo = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()));
        section1.addLine("用户代码：%s", userInfo.getCode_());
        section1.addLine("用户名称：%s", userInfo.getName_());

        // 提示框
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("input_block");
        UIHintInputBox hintInputBox = new UIHintInputBox(box);
        // The form posts back to this same form, so on the next request the submission is handled
        // by the confirm branch below.
        hintInputBox.getForm().setAction("FrmModifyPassword");
        hintInputBox.addLine("旧密码", "password", "password", "输入旧密码").setRequired(true);
        hintInputBox.addLine("新密码", "password", "newpassword", "输入新密码").setRequired(true);
        hintInputBox.addLine("新密码", "password", "repassword", "确认新密码").setRequired(true);
        // 按钮
        hintInputBox.addButton("确认修改").setName("confirm").setValue("update");
        // 提示
        hintInputBox.addHint("1、新密码和旧密码不允许相同");
        hintInputBox.addHint("2、密码设置长度不得小于6位");
        hintInputBox.addHint("3、密码设置长度不得超过10位");
        hintInputBox.addHint("4、密码修改成功需要重新登录");

        // The confirm button submits the name confirm with the value update; any non-empty value
        // counts as a submission, while a plain page visit leaves it empty and only the form is
        // shown.
        String confirm = getRequest().getParameter("confirm");
        if (!Utils.isEmpty(confirm)) {
            String password = getRequest().getParameter("password");
            String newpassword = getRequest().getParameter("newpassword");
            String repassword = getRequest().getParameter("repassword");
            // Request fields are copied as entered, including the repeated new password, under the
            // service's input field names.
            DataRow headIn = new DataRow();
            headIn.setValue("UserCode_", getUserCode());
            headIn.setValue("OldPass_", password);
            headIn.setValue("NewPass_", newpassword);
            headIn.setValue("ConfirmPass_", repassword);
            // Called remotely with a CenterToken built from this form, rather than locally.
            ServiceSign svr = AdminServices.SvrModifyPassword.update.callRemote(new CenterToken(this), headIn);
            if (!svr.isFail()) {
                jspPage.setMessage("密码修改成功！");
                // 登出
                new AppLogout(this).exec();
                return new RedirectPage(this, Application.getBean(IAppConfig.class).getDefaultPage());
            } else {
                // On failure the form is rebuilt and returned with the service's error message, so
                // the user can retry.
                jspPage.setMessage(svr.dataOut().message());
            }
        }
        return jspPage;
    }

    @Override
    public String getName() {
        return "修改密码";
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
