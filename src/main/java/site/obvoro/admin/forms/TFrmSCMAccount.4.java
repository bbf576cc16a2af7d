package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈小明", name = "陈小明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    // 修改用户资料
    public IPage modifyData() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        String code = getRequest().getParameter("code");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", code), "帐号权限设置");
        header.setPageTitle("修改用户资料");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("一、解锁帐号");
        section1.addLine("1、用户登录输入6次错误的密码，帐号将被系统自动锁定");
        section1.addLine("2、可以点击“解锁帐号”对帐号进行解锁");
        section1.addLine("3、可在首页点击【找回密码】重新找回密码");
        section1.addLine("二、办理离职");
        section1.addLine("4、离职将清除此帐号的手机号、邮箱等个人信息");
        section1.addLine("5、离职将密码重置为123456");
        section1.addLine("6、离职帐号重新登录需要进行设备安全认证");
        section1.addLine("三、停用/启用帐号");
        section1.addLine("7、停用帐号将禁止用户登录");
        section1.addLine("8、启用帐号将允许用户登录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            if ("".equals(code))
                DataValidateException.stopRun("帐号未找到，请确认是否存在！", true);

            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            var form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmSCMAccount.modifyData?code=" + code);
            form.setId("modify");

            // 是否为超级用户
            boolean superUser = this.isSuperUser();

            ServiceSign svrUserDeptPosition = AdminServices.SvrWorkflow.searchUserDeptPosition
                    .callLocal(this, DataRow.of("user_code_", code, "status_", true));
            DataSet userDeptPosition = svrUserDeptPosition.dataOut();
            StringBuffer deptPosition = new StringBuffer();
            deptPosition.append(" ");
            while (userDeptPosition.fetch()) {
                deptPosition.append(String.format("%s(%s)\n", userDeptPosition.getString("dept_name_"),
                        userDeptPosition.getString("position_")));
            }
            // 获取用户信息
            ServiceSign svr = AdminServices.TAppUserInfo.search.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 填充数据
            DataRow record = svr.dataOut().current();
            record.setValue("dept_name_", deptPosition);
            form.setRecord(record);

            // 下载帐号服务的数据
            String accountId = record.getString("ID_");
            ServiceSign svr3 =
                    AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                            DataRow.of("AccountID_", accountId));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            DataSet account = svr3.dataOut();
            String loginMobile = account.getString("LoginMobile_");
            String secretMobile = account.getString("SecretMobile_");
            if (!Utils.isEmpty(loginMobile))
                form.current().setValue("LoginMobile_", loginMobile);
            if (!Utils.isEmpty(secretMobile))
                form.current().setValue("SecretMobile_", secretMobile);

            if (!superUser && record.getBoolean("SuperUser_")) {
                buff.setValue("msg", "您没有修改超级用户的相关资料权限！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.addUrl().setSite("FrmUserDeptSet").setName("挂靠部门设置").putParam("userCode", code);
            section4.addUrl().setSite("FrmUserLoginMobile").setName("修改登录手机").putParam("userCode", code);
            section4.addUrl().setSite("FrmUserSecretMobile").setName("修改密保手机").putParam("userCode", code);
            section4.addUrl().setSite("TFrmSCMAccount.unlock").setName("解锁帐号").putParam("code", code);
            section4.addUrl().setSite("TFrmSCMAccount.resign").setName("办理离职").putParam("code", code);
            section4.addUrl().setSite("FrmUserDeptPosition").setName("签核部门和职位设置").putParam("userCode", code);
            String enabled = record.getString("Enabled_");
            String enableAction = "停用帐号";
            if ("0".equals(enabled)) {
                enableAction = "启用帐号";
                enabled = "1";
                jspPage.addScriptFile("js/TFrmSCMAccount.js");
                jspPage.addScriptCode(html -> html.println("page_main();"));
            } else {
                jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
                enabled = "0";
            }
            section4.addUrl().setSite("TFrmSCMAccount.updateUsed").setName(enableAction).putParam("code", code)
                    .putParam("enabled", enabled);

            new StringField(form, "用户角色", "RoleName").setReadonly(true);
            new StringField(form, "用户帐号", "Code_").setReadonly(true);
            var fdLoginMobile = new StringField(form, "登录手机", "LoginMobile_");
            fdLoginMobile.setReadonly(true);
            var fdSecretMobile = new StringField(form, "密保手机", "SecretMobile_");
            fdSecretMobile.setReadonly(true);
            var fdName = new StringField(form, "用户姓名", "Name_");
            var fdDept = new CodeNameField(form, "所属部门", "DeptCode_");
            fdDept.setNameField("DeptName_");
            fdDept.setDialog("showDepartmentDialog");

            var fdERP = new StringField(form, "绩效ERP帐号", "ERPAccount_");
            fdERP.setPlaceholder("格式：绩效ERP帐套#绩效ERP帐号");
            fdERP.setMark(new UIText().setText("ERP帐号必须遵循以下格式：ERP帐套#ERP帐号。如不遵循，该ERP帐号不会有作用"));

            new StringField(form, "QQ号码", "QQ_");
            new StringField(form, "备注信息", "Remark_");

            var fdAccountType = new OptionField(form, "帐号类型", "AccountType");
            if ("0".equals(record.getString("AccountType_")))
                fdAccountType.put("0", "普通帐号");
            else
                fdAccountType.put("1", "打印机帐号");
            fdAccountType.setReadonly(true);

            // 自动退出
            var fdAutoExitTime = new StringField(form, "自动退出", "AutoExitTime_");
            fdAutoExitTime
                    .setMark(new UIText().setText("自动退出是指在未使用系统达到相应的分钟数时会自动退出系统"));

            //员工工号
            new CodeNameField(form, "员工工号", "HCode_").setNameField("HrName_")
                    .setDialog("showWorker").setPlaceholder("请点击选择获取员工");

            //部门职位
            new TextAreaField(form, "签核部门职位", "dept_name_").setRows(4).setReadonly(true);

            new BooleanField(form, "此帐号为销售人员使用", "Salesman_");
            form.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            String name = fdName.getString();

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                if (name == null || "".equals(name)) {
                    jspPage.setMessage("请输入员工姓名");
                    return jspPage;
                }
                DataRow headIn = new DataRow();
                headIn.copyValues(form.current());
                headIn.setValue("Enabled_", "");
                headIn.remove("Mobile_");
                if (!"".equals(record.getString("BelongCorpCode_")))
                    headIn.setValue("BelongCorpCode_", "");

                ServiceSign svr4 =
                        AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this), headIn);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", String.format("帐号%s的相关信息修改成功！", code));
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            } else {
                String str = jspPage.getValue(buff, "msg");
                if (!"".equals(str)) {
                    jspPage.setMessage(str);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    public IPage updatePassword() {
        String userCode = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            ServiceSign svr = AdminServices.TAppUserInfo.resetPassword
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format(
                        "帐户 %s 密码已被重置为 %s", userCode, "123456"));
        }
        return new RedirectPage(this, "TFrmSCMAccount.allSet");
    }

    public IPage updateUsed() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            String code = getRequest().getParameter("code");
            String enabled = getRequest().getParameter("enabled");

            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                jspPage.setMessage("您没有此权限，请与管理员联系！");
                return jspPage;
            }
            ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code, "Enabled_", enabled));

            if (String.valueOf(UserInfoEntity.EnableEnum.停用.ordinal()).equals(enabled)) {
                AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this,
                        DataRow.of("user_code_", code));
            }
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", String.format("帐号 %s 已成功 %s！", code, "1".equals(enabled) ? "启用" : "停用"));

            return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
        }
    }

    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount")) {

            String code = getRequest().getParameter("code");
            String ID = getRequest().getParameter("userid");

            if (!SecurityPolice.check(this, "base.account.manage", "delete")) {
                jspPage.setMessage("您没有此权限，请与管理员联系！");
                return jspPage;
            }
            ServiceSign svr = AdminServices.TAppUserInfo.DeleteUsers
                    .callRemote(new CenterToken(this), DataRow.of("Code_", code, "ID_", ID));
            AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this, DataRow.of("user_code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            buff.setValue("msg", String.format("帐号%s已成功删除！", code));

            return new RedirectPage(this, "TFrmSCMAccount");
        }
    }

}
