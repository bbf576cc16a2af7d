package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * 将所选对象加入用户的授权列表
     */
    public IPage authorize() {
        JspPageDialog jspPage = new JspPageDialog(this);

        String PCode = getRequest().getParameter("code");
        // Only this shortened form of the code is used for the duplicate check below, while the
        // appended record stores the full PCode.
        String code = Utils.copy(PCode, 1, 4);

        // All pages of this form share one buffer keyed by the operator and
        // "TFrmSCMAccount.allSet". It carries userCode, PCode and msg across redirects.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            DataRow headIn = DataRow.of("UserCode_", jspPage.getValue(buff, "userCode"), "Tag", "");
            ServiceSign svr = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn);
            // 查询失败就跳转回原来的页面并提示错误
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            DataSet ds = svr.dataOut();

            // "0000" stands for all categories. Once it is granted, no other entry is accepted.
            if (ds.locate("ObjCode_", "0000")) {
                buff.setValue("msg", "您已经授权了所有类别，不需要再做其他授权了！");
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            if (ds.locate("ObjCode_", code)) {
                buff.setValue("msg", "此类别已经添加到授权列表中！");
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode_", jspPage.getValue(buff, "userCode"));
            ds2.head().setValue("Tag", "");

            // 授权全部类别（0000）时不保留原有的授权记录
            if (!"0000".equals(PCode)) {
                while (ds.fetch()) {
                    ds2.append();
                    ds2.copyRecord(ds.current());
                }
            }

            // 新增授权信息到授权列表上
            ds2.append();
            ds2.setValue("ObjCode_", PCode);

            // The full list is sent, not just the new entry. deleteAuthorize sends the list to
            // this same service.
            ServiceSign svr2 = PdmServices.TAppUserAccredit.Append.callLocal(this, ds2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            buff.setValue("msg", "您已成功授权该对象！");
            return new RedirectPage(this, "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
        }
    }

    /**
     * Removes one object from the user's authorization list. It resends the current list to the
     * Append service without the removed entry.
     */
    public IPage deleteAuthorize() {
        JspPageDialog jspPage = new JspPageDialog(this);

        String PCode = getRequest().getParameter("code");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            DataRow headIn1 = DataRow.of("UserCode_", jspPage.getValue(buff, "userCode"), "Tag", "");
            ServiceSign svr = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn1);
            // 查询失败就跳转回原来的页面并提示错误
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            DataSet ds = svr.dataOut();
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode_", jspPage.getValue(buff, "userCode"));
            ds2.head().setValue("Tag", "");

            while (ds.fetch()) {
                ds2.append();
                ds2.copyRecord(ds.current());
            }

            // Only the first record matching PCode is removed. If none matches, the unchanged list
            // is still sent and success is reported.
            if (ds2.locate("ObjCode_", PCode)) {
                ds2.delete();
            }

            ServiceSign svr2 = PdmServices.TAppUserAccredit.Append.callLocal(this, ds2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            buff.setValue("msg", "您已成功取消对该对象的授权！");
            return new RedirectPage(this, "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
        }
    }

    /**
     * Shows the role picker for the user held in the buffer. The operator needs the "update" right
     * on base.account.manage.
     */
    public IPage setSysFunctionOpen() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmSCMAccount.js");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:saveRole();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            String userCode = jspPage.getValue(buff, "userCode");

            //检查是否有权限进操作
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this,
                        UrlRecord.builder("TFrmSCMAccount.allSet").put("userCode", userCode).build().getUrl());
            }

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
            header.addLeftMenu(
                    UrlRecord.builder("TFrmSCMAccount.modifySysFunction").put("userCode", userCode).build()
                            .getUrl(),
                    "帐号权限设置");
            header.setPageTitle("修改用户角色");

            ServiceSign svr = AdminServices.TAppUserInfo.DownloadAccountSet.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode, "IndustryCode_", getIndustry()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataRow headOut = dataSet.head();
            // The radio button that starts checked follows StandardRole_, not the RoleCode_ shown
            // in the help lines.
            String referRole = svr.dataOut().head().getString("StandardRole_");
            //获取当前角色代码
            String userRoleCode = headOut.getString("RoleCode_");
            String userRoleName = headOut.getString("RoleName");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("1、变更用户角色可以选择企业角色或系统角色");
            section1.addLine("2、用户代码 %s", userCode);
            section1.addLine("3、用户姓名 %s", UserList.getName(userCode));
            section1.addLine("4、角色代码 %s", userRoleCode);
            section1.addLine("5、角色名称 %s", userRoleName);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            StringField col1 = (StringField) new StringField(grid, "角色类型", "RoleType_", 4)
                    .createText((record, html) -> {
                        html.print(UserRolesInfoEntity.RoleTypeEnum.getName(record.getInt("RoleType_")));
                    });
            StringField col2 = new StringField(grid, "角色名称", "Name_", 8);
            StringField col3 = new StringField(grid, "描述", "Remark_", 12);

            AbstractField opera = new OperaField(grid).setWidth(3)
                    .setField("opera")
                    .setValue("设置")
                    .setShortName("设置")
                    .createText((record, html) -> {
                        // Each row's Code_ becomes the radio value. The checked state marks the
                        // row whose Code_ equals the standard role.
                        boolean isCheck = referRole.equals(record.getString("Code_"));
                        html.print("<input type=\"radio\" name=\"roleName\" value=\"%s\" ",
                                record.getString("Code_"));
                        if (isCheck) {
                            html.print("checked='checked' />");
                        } else {
                            html.print("/>");
                        }
                    });

            // Grid line layout is only set up for phone clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // A message left by a redirect is shown once and then cleared, so it does not reappear
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Resets the buffered user to the chosen role's defaults through the central service.
     */
    public IPage updateRole() {

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            String roleCode = getRequest().getParameter("roleCode");

            String userCode = jspPage.getValue(buff, "userCode");
            //检查目标用户是否存在
            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(userCode);
            // An unknown user code stops here, before any remote update.
            if (userOpt.isEmpty()) {
                buff.setValue("msg", String.format("%s 目标用户信息不存在", userCode));
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }
            //判断操作人是否有处理超级用户权限
            if (!isSuperUser() && userOpt.map(UserInfoEntity::getSuperUser_).orElse(false)) {
                buff.setValue("msg", "你没有修改超级用户资料的权限");
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }

            ServiceSign svr = AdminServices.TAppUserAccesss.UpdateToDefault.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode, "RoleCode_", roleCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }
            // After resetting to the role defaults, the user is marked as no longer having a
            // custom role.
            buff.setValue("DiyRole", false);

            buff.setValue("msg", "重置成功");
        }

        // On success the operator goes to the permission page. Every failure returns to the role
        // picker with the message in the buffer.
        return new RedirectPage(this, "TFrmSCMAccount.modifySysFunction");
    }
}
