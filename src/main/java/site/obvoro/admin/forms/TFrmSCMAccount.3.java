package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.fpl.CommonResourceAuthUtils;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.queue.QueueAccountToStaff;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission({ "base.account.manage" })
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    // This switches a user to a custom role. The user code is read through the shared allSet
    // buffer, and the result message is left there for the page shown after the redirect.
    public IPage changeToDiy() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                buff.setValue("msg", "%s 用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // 启用此用户的自定义角色
            ServiceSign svrDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), //
                    DataRow.of("UserCode_", userCode));
            if (svrDiy.isFail()) {
                buff.setValue("msg", svrDiy.dataOut().message());
            } else {
                buff.setValue("msg", String.format("%s 启用自定义角色", userCode));
            }
        }
        // Both success and failure land on modifySysFunction. Only an empty user code returns to
        // allSet.
        return new RedirectPage(this, "TFrmSCMAccount.modifySysFunction");
    }

    // This turns off the custom role and resets the user to the standard role behind the user's
    // current role. Every outcome returns to allSet, with the message kept in the buffer.
    public IPage changeToStd() throws WorkingException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                buff.setValue("msg", "%s 用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // 从缓存中读取用户信息
            UserList usersList = UserList.build();
            // This throws UserNotFindException when the user code is absent from the cached user
            // list.
            String roleCode = usersList.get(userCode)//
                    .orElseThrow(() -> new UserNotFindException(userCode))//
                    .getRoleCode_();
            // 关闭角色自定义，同步参考角色的所有设置
            RolesList rolesList = RolesList.create();
            // If the role is not cached or has no standard role, Optional.map yields empty and a
            // WorkingException is thrown.
            String referRole = rolesList.get(roleCode)//
                    .map(UserRolesInfoEntity::getStandardRole_)//
                    .orElseThrow(() -> new WorkingException("%s 用户参考角色不存在", userCode));
            ServiceSign svr = AdminServices.TAppUserAccesss.UpdateToDefault.callRemote(new CenterToken(this), //
                    DataRow.of(//
                            "UserCode_", userCode, //
                            "RoleCode_", referRole //
                    ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            } else {
                buff.setValue("msg", String.format("%s 用户关闭自定义角色", userCode));
            }
        }
        return new RedirectPage(this, "TFrmSCMAccount.allSet");
    }

    // This turns a permission level into a label: 0 hides, 1 allows viewing, and 2 allows viewing
    // and editing. Any other value is shown as the number itself, for example 5 gives "5".
    public String asShow(int show) {
        final String state;
        switch (show) {
        case 0:
            state = "不允许查看";
            break;
        case 1:
            state = "允许查看";
            break;
        case 2:
            state = "允许查看、修改";
            break;
        default:
            state = "" + show;
            break;
        }
        return state;
    }

    // This shows the new-account form and, on submit, creates the account. The permission and
    // quota checks run before the form is handled, so a refused user never reaches the service
    // call.
    public IPage append() throws WorkingException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("增加使用帐号");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount")) {
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("initDefaultValueById('SecretMobile_', 'Mobile_');");
            });
            // The message is stored in the list page's buffer so it shows after the redirect.
            if (!SecurityPolice.check(this, "base.account.manage", "insert")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount");
            }
            UIFormVertical search = page.createForm();
            search.setAction("TFrmSCMAccount.append");

            RolesList rolesList = RolesList.create();
            OptionField fdRole = new OptionField(search, "用户角色", "RoleCode_")
                    .copyValues(rolesList.getCorpRoles(this.getCorpNo()));
            fdRole.setShowStar(true);
            StringField fdName = new StringField(search, "用户姓名", "Name_");
            fdName.setShowStar(true);
            search.current().setValue(fdName.getField(), "作业员");
            CodeNameField fdDept = new CodeNameField(search, "所属部门", "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");//部门Dialog
            new StringField(search, "登录手机", "Mobile_");
            new StringField(search, "密保手机", "SecretMobile_");
            new StringField(search, "QQ号码 ", "QQ_");
            new StringField(search, "备注信息", "Remark_");

            StringField fdAutoExitTime = new StringField(search, "退出时长", "AutoExitTime_");
            // The value is in minutes of inactivity, per the mark text below.
            search.current().setValue(fdAutoExitTime.getField(), 60);
            fdAutoExitTime.setMark(new UIText().setText("在未使用电脑达如上分钟数时， 自动退出系统"));

            OptionField fdAccountType = new OptionField(search, "帐号类型", "AccountType_");
            fdAccountType.put("0", "普通帐号");
            fdAccountType.put("1", "打印机帐号");

            search.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("手机号码说明");
            section2.addLine("1、登录手机：绑定成功后，登录时可以使用该手机号码登录。");
            section2.addLine("2、密保手机：绑定成功后，可通过验证密保手机号找回密码、设备验证等。");
            section2.addLine("3、密保手机不绑定时，短信验证码发送到登录手机。");

            // 取得授权的最大用户数及已建立的用户数
            var svrMaxUsers = AdminServices.TAppUserInfo.GetMaxUsers.callRemote(new CenterToken(this),
                    new DataRow());
            if (svrMaxUsers.isFail()) {
                buff.setValue("msg", svrMaxUsers.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount");
            }
            DataRow maxUsersRow = svrMaxUsers.dataOut().head();
            // If the service returns an empty head, the quota check is skipped and creation is
            // allowed.
            if (maxUsersRow.size() > 0) {
                int maxUsers = maxUsersRow.getInt("MaxUsers_");
                int useNums = maxUsersRow.getInt("UseNums_");
                // The check blocks on zero or fewer remaining slots. For example, MaxUsers_ 10
                // with UseNums_ 10 is refused, while 10 with 7 leaves 3 and shows that count in
                // the help section.
                if (maxUsers - useNums <= 0) {
                    buff.setValue("msg", "您被授权的最大创建帐号笔数已创建完，无法再创建用户！"
                            + "若需创建新的帐号，请您先停用不再使用的帐号，或联系客服增加您的帐号数量。");
                    return new RedirectPage(this, "TFrmSCMAccount");
                }
                int leftNum = maxUsers - useNums;

                section1.addLine(String.format("您被授权可建立%s个用户，现已建立%s个用户，还余(%s)个用户可以建立！", maxUsers, useNums,
                        leftNum));
            }

            String name = fdName.getString();
            String submit = getRequest().getParameter("opera");
            // Only a post from the footer's save button carries opera=append. Any other request
            // just renders the form, after the permission and quota checks above.
            if (!"append".equals(submit))
                return page;

            if (name == null || name.isEmpty()) {
                page.setMessage("请输入员工姓名");
                return page;
            }

            if ("".equals(fdRole.getString())) {
                page.setMessage("用户角色不能为空");
                return page;
            }

            if ("".equals(fdName.getString())) {
                page.setMessage("用户姓名不能为空");
                return page;
            }

            DataRow headIn = new DataRow();
            // Every account created here starts with this fixed initial password.
            headIn.setValue("Init_Password", "123456");
            headIn.copyValues(search.current());
            ServiceSign svrAppend = AdminServices.TAppUserInfo.append.callRemote(new CenterToken(this), headIn);
            if (svrAppend.isFail()) {
                page.setMessage(svrAppend.dataOut().message());
                return page;
            }
            DataSet dataOut = svrAppend.dataOut();
            // 添加员工档案
            ServiceSign svrPosition = HrServices.SvrPhrPosition.search.callLocal(this,
                    DataRow.of("Enable_", 1));
            ServiceSign svrPlan = HrServices.SvrSalaryCalculatePlan.search.callLocal(this,
                    DataRow.of("Used_", 1));
            // 如果职位档案及薪资方案存在才创建员工档案
            if (!svrPosition.dataOut().eof() && !svrPlan.dataOut().eof()) {
                QueueAccountToStaff account = new QueueAccountToStaff();
                DataRow head = new DataRow();
                head.setValue("Name_", headIn.getString("Name_"));
                head.setValue("Mobile_", headIn.getString("Mobile_"));
                head.setValue("IDNumber_", headIn.getString("Mobile_"));
                head.setValue("IDAddress_", headIn.getString("Mobile_"));
                head.setValue("DeptCode_", headIn.getString("DeptCode_"));
                // The position and plan are read from the current row of each search result.
                head.setValue("Position_", svrPosition.dataOut().getString("Name_"));
                head.setValue("CalculatePlan_", svrPlan.dataOut().getString("Code_"));
                // Entry, change and contract end dates all start as today.
                head.setValue("EntryDate_", new FastDate());
                head.setValue("ChangeDate_", new FastDate());
                head.setValue("ContractEndDate_", new FastDate());
                account.append(this, head);
            }
            // The new user's code is taken from the append service's output head, not from the
            // form.
            String userCode = dataOut.head().getString("UserCode_");
            // Captain roles go straight to the authorisation page. All other roles go to the
            // account detail page.
            if (CommonResourceAuthUtils.captainRoles.contains(search.current().getString("RoleCode_"))) {
                // 如果是组长，自动跳转权限调整界面
                return new RedirectPage(this, String.format("TFrmSCMAccountUserAuth.auth?userCode=%s", userCode));
            } else {
                return new RedirectPage(this, String.format("TFrmSCMAccount.modifyData?code=%s", userCode));
            }

        }
    }

    public IPage modifyHistoryAccess() {
        String code = getRequest().getParameter("code");
        // The code is handed to TFrmAccountSet2 through that form's own buffer under "userCode",
        // instead of on the URL.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccountSet2")) {
            buff.setValue("userCode", code);
        }
        return new RedirectPage(this, "TFrmAccountSet2");
    }

}
