package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UITable;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UITr;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.SysFunctionOpenRecord;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "王伟", name = "王伟", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    public IPage modifySysFunction() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/modifySysFunction.css");
        jspPage.addScriptFile("js/modifySysFunction.js");
        jspPage.addScriptCode(html -> {
            html.println("initTdEvent();");
            html.println("initCheckEvent('execute');");
        });
        UIFooter footer = jspPage.getFooter();
        boolean hasPermission = SecurityPolice.check(this, "base.account.manage", "update");
        if (hasPermission) {
            footer.addButton("保存", "javascript:save();");
            footer.addButton("恢复", "TFrmSCMAccount.setSysFunctionOpen");
        }

        var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmSCMAccount.allSet");
        try {
            String userCode = jspPage.getValue(buff, "userCode");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("it", "系统设置");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
            header.setPageTitle("修改角色权限");

            UserList userList = UserList.build();
            UserInfoEntity.Index_UserCode userInfo = userList.get(userCode)
                    .orElseThrow(() -> new UserNotFindException(userCode));
            String roleCode = userInfo.getRoleCode_();

            // 生成帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            var sectionHelp = new UISheetHelp(toolbar);
            {
                AtomicInteger integer = new AtomicInteger();
                sectionHelp.addLine("%s、用户代码 %s", integer.incrementAndGet(), userCode);
                sectionHelp.addLine("%s、用户姓名 %s", integer.incrementAndGet(), UserList.getName(userCode));
                sectionHelp.addLine("%s、角色代码 %s", integer.incrementAndGet(), roleCode);
                sectionHelp.addLine("%s、角色名称 %s", integer.incrementAndGet(), RolesList.getName(roleCode));
                // 读取当前行业的可用功能
                var industrySign = AdminServices.TAppUserRoles.getIndustryMenus.callRemote(new CenterToken(this),
                        DataRow.of("Industry_", this.getIndustry()));
                if (industrySign.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet dataIndustry = industrySign.dataOut();
                sectionHelp.addLine("%s、行业可用菜单 %s", integer.incrementAndGet(), dataIndustry.size());

                // 读取角色的授权菜单
                var roleSign = AdminServices.SvrUserRolesCorp.getRoleMenus.callRemote(new CenterToken(this),
                        DataRow.of("RoleCode_", roleCode));
                if (roleSign.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet dataRoles = roleSign.dataOut();
                sectionHelp.addLine("%s、用户授权菜单 %s", integer.incrementAndGet(), dataRoles.size());
                //页头跳转链接
                UISheetUrl sectionUrl = new UISheetUrl(toolbar);
                sectionUrl.setCaption("权限分组");
                String userCard = String.format("%s（%s）", userCode, UserList.getName(userCode));
                if (userInfo.getSuperUser_()) {
                    userCard = String.format("%s（%s）<img src='%s' style='width: 1.25rem;height: 1.25rem;' title=\"系统管理员\" style=\"vertical-align:middle\">", userCode, UserList.getName(userCode), ImageConfig.ADMIN());
                }
                new UIDiv(jspPage.getContent()).setText(userCard).setCssClass("setObj");

                // 读取用户的功能授权列表
                AtomicInteger atomic = new AtomicInteger();
                var withProcSign = AdminServices.TAppUserAccesss.GetProcList.callRemote(new CenterToken(this),
                        DataRow.of("UserCode_", userCode));
                if (withProcSign.isFail(jspPage::setMessage)) {
                    return jspPage;
                }

                DataSet dataOut = withProcSign.dataOut();
                Map<String, List<SysFunctionOpenRecord>> items = buildGroupMenus(dataOut);
                // 准备表单
                UIForm form = new UIForm(jspPage.getContent());
                new UIButton(form).setName("submit").setValue("submit");
                for (String key : items.keySet()) {
                    DataSet dataSet = new DataSet();
                    List<SysFunctionOpenRecord> list = items.get(key);
                    for (SysFunctionOpenRecord function : list) {
                        dataSet.append();
                        dataSet.setValue("it_", atomic.incrementAndGet());
                        copyToRecord(function, dataSet.current());
                        dataSet.setValue("Menus", function.getMenus());
                    }

                    // 手机端以表格显示
                    if (getClient().isPhone()) {
                        if (!dataSet.eof()) {
                            new UIDiv(form).setText(key).setCssClass("tableTitle");
                        }
                        UITable table = new UITable(form);
                        dataSet.first();
                        while (dataSet.fetch()) {
                            String code = dataSet.getString("code");
                            UITr authName = new UITr(table);
                            authName.setCssClass("authName");
                            var uiTd = new UITd(authName).setColspan(10);
                            String menus = dataSet.getString("menus");
                            if (Utils.isNotEmpty(menus)) {
                                uiTd.setText(String.format("权限名称：%s <span onclick='showChild(this);'>子菜单</span>",
                                        dataSet.getString("name")));
                                UITr child = new UITr(table);
                                child.setCssClass("child hideChild");
                                new UITd(child).setColspan(10).setText(menus);
                            } else {
                                uiTd.setText(String.format("权限名称：%s", dataSet.getString("name")));
                            }

                            UITr line1 = new UITr(table);
                            new UITd(line1).setText("执行");
                            String input1 = setTdChecked(dataSet, "execute", code);
                            new UITd(line1).setText(input1);
                            new UITd(line1).setText("增加");
                            String input2 = setTdChecked(dataSet, "append", code);
                            new UITd(line1).setText(input2);
                            new UITd(line1).setText("修改");
                            String input3 = setTdChecked(dataSet, "modify", code);
                            new UITd(line1).setText(input3);
                            new UITd(line1).setText("删除");
                            String input4 = setTdChecked(dataSet, "delete", code);
                            new UITd(line1).setText(input4);

                            UITr line2 = new UITr(table);
                            new UITd(line2).setText("审核");
                            String input5 = setTdChecked(dataSet, "fnl", code);
                            new UITd(line2).setText(input5);
                            new UITd(line2).setText("撤销");
                            String input6 = setTdChecked(dataSet, "cancel", code);
                            new UITd(line2).setText(input6);
                            String input7 = setTdChecked(dataSet, "recycle", code);
                            new UITd(line1).setText("作废");
                            new UITd(line1).setText(input7);
                            new UITd(line2).setText("打印");
                            String input8 = setTdChecked(dataSet, "print", code);
                            new UITd(line2).setText(input8);
                            new UITd(line2).setText("导出");
                            String input9 = setTdChecked(dataSet, "output", code);
                            new UITd(line2).setText(input9);
                        }
                    }
                    // 其它终端以 DataGrid 显示
                    else {
                        if (!dataSet.eof()) {
                            sectionUrl.addUrl().setSite(String.format("javascript:toggleTable('%s');", key)).setName(key);
                            new UIDiv(form).setText(key).setCssClass("tableTitle");
                            DataGrid grid = jspPage.createGrid(form, dataSet);

                            new StringField(grid, "序", "it_", 2).setAlign("center");
                            new StringField(grid, "权限名称", "name", 8);
                            AbstractField execute = new StringField(grid, "执行", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            execute.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='execute' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("execute"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField append = new StringField(grid, "增加", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            append.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='append' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("append"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField modify = new StringField(grid, "修改", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            modify.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='modify' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("modify"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField delete = new StringField(grid, "删除", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            delete.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='delete' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("delete"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField fnl = new StringField(grid, "审核", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            fnl.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='fnl' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("fnl"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField cancel = new StringField(grid, "撤销", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            cancel.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='cancel' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("cancel"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField recycle = new StringField(grid, "作废", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            recycle.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='recycle' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("recycle"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField print = new StringField(grid, "打印", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            print.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='print' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("print"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });
                            AbstractField output = new StringField(grid, "导出", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            output.createText((ds, html) -> {
                                html.print("<input type='checkbox' name='output' value='%s' ", dataSet.getString("code"));
                                if ("true".equals(dataSet.getString("output"))) {
                                    html.println("checked='checked'");
                                }
                                html.println("/>");
                            });

                            OperaField childrenMenu = new OperaField(grid);
                            childrenMenu.setWidth(4);
                            childrenMenu.setAlign("center");
                            childrenMenu.createUrl((ds, url) -> {
                                if (((ds.getBoolean("execute") || ds.getBoolean("append") || ds.getBoolean("fnl")
                                        || ds.getBoolean("cancel")
                                        || ds.getBoolean("recycle") || ds.getBoolean("print") || ds.getBoolean("output"))
                                        && ds.hasValue("Menus"))) {
                                    childrenMenu.setValue("高级设置");
                                } else {
                                    childrenMenu.setValue("");
                                }
                                url.setSite("TFrmSCMAccount.load_blacklist").putParam("roleCode", roleCode).putParam("procCode", ds.getString("code"))
                                        .putParam("userCode", userCode);
                            });

                            AbstractGridLine line1 = grid.getLine(1);
                            new StringField(line1, "", "blank");
                            new StringField(line1, "", "Menus").createText((ds, html) -> {
                                html.println(ds.getString("Menus"));
                            });
                            grid.setBeforeOutput((ds) -> {
                                ds.setVisible((!"".equals(ds.dataSet().getString("Menus"))));
                            });
                            line1.getCell(1).setColSpan(11);
                        }
                    }
                }

                // 确认更新
                if (this.getRequest().getParameter("submit") != null) {
                    // 检查是否是高级模式
                    if (!buff.getBoolean("DiyRole")) {
                        var tokenSign = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this),
                                DataRow.of("UserCode_", userCode));
                        if (tokenSign.isFail(jspPage::setMessage)) {
                            return jspPage;
                        }
                    }
                    DataSet dataSet = withProcSign.dataOut();
                    dataSet.first();
                    while (dataSet.fetch()) {
                        dataSet.setValue("Execute_", false);
                        dataSet.setValue("Print_", false);
                        dataSet.setValue("Output_", false);
                        dataSet.setValue("Append_", false);
                        dataSet.setValue("Modify_", false);
                        dataSet.setValue("Delete_", false);
                        dataSet.setValue("Final_", false);
                        dataSet.setValue("Cancel_", false);
                        dataSet.setValue("Recycle_", false);
                        dataSet.setValue("Modify_", false);
                    }

                    String[] newExecutes = this.getRequest().getParameterValues("execute");
                    String[] newAppends = this.getRequest().getParameterValues("append");
                    String[] newModifies = this.getRequest().getParameterValues("modify");
                    String[] newDeletes = this.getRequest().getParameterValues("delete");
                    String[] newFinal = this.getRequest().getParameterValues("fnl");
                    String[] newPrints = this.getRequest().getParameterValues("print");
                    String[] newCancels = getRequest().getParameterValues("cancel");
                    String[] newRecycle = getRequest().getParameterValues("recycle");
                    String[] newOutPuts = getRequest().getParameterValues("output");

                    // 处理 执行权限
                    if (newExecutes != null) {
                        for (String checkedCode : newExecutes) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Execute_", true);
                            } else {
                                dataSet.setValue("Execute_", false);
                            }
                        }
                    }
                    // 处理 增加权限
                    if (newAppends != null) {
                        for (String checkedCode : newAppends) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Append_", true);
                            } else {
                                dataSet.setValue("Append_", false);
                            }
                        }
                    }
                    // 处理 修改权限
                    if (newModifies != null) {
                        for (String checkedCode : newModifies) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Modify_", true);
                            } else {
                                dataSet.setValue("Modify_", false);
                            }
                        }
                    }
                    // 处理 删除权限
                    if (newDeletes != null) {
                        for (String checkedCode : newDeletes) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Delete_", true);
                            } else {
                                dataSet.setValue("Delete_", false);
                            }
                        }
                    }
                    // 处理 审核权限
                    if (newFinal != null) {
                        for (String checkedCode : newFinal) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Final_", true);
                            } else {
                                dataSet.setValue("Final_", false);
                            }
                        }
                    }
                    // 处理 打印权限
                    if (newPrints != null) {
                        for (String checkedCode : newPrints) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Print_", true);
                            } else {
                                dataSet.setValue("Print_", false);
                            }
                        }
                    }
                    // 处理 撤销权限
                    if (newCancels != null) {
                        for (String checkedCode : newCancels) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Cancel_", true);
                            } else {
                                dataSet.setValue("Cancel_", false);
                            }
                        }
                    }
                    // 处理 作废权限
                    if (newRecycle != null) {
                        for (String checkedCode : newRecycle) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Recycle_", true);
                            } else {
                                dataSet.setValue("Recycle_", false);
                            }
                        }
                    }
                    // 处理 导出权限
                    if (newOutPuts != null) {
                        for (String checkedCode : newOutPuts) {
                            if (dataSet.locate("Code_", checkedCode)) {
                                dataSet.setValue("Output_", true);
                            } else {
                                dataSet.setValue("Output_", false);
                            }
                        }
                    }
                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("UserCode_", userCode);
                    dataSet.first();
                    while (dataSet.fetch()) {
                        dataIn.append();
                        dataIn.copyRecord(dataSet.current(),
                                "Code_", "Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_",
                                "Print_", "Output_");
                        if (dataIn.getBoolean("Execute_") == false) {
                            dataIn.setValue("Append_", false);
                            dataIn.setValue("Modify_", false);
                            dataIn.setValue("Delete_", false);
                            dataIn.setValue("Final_", false);
                            dataIn.setValue("Cancel_", false);
                            dataIn.setValue("Recycle_", false);
                            dataIn.setValue("Print_", false);
                            dataIn.setValue("Output_", false);
                        }
                    }
                    var saveSign = AdminServices.TAppUserAccesss.Save.callRemote(new CenterToken(this), dataIn);
                    if (saveSign.isFail()) {
                        buff.setValue("msg", saveSign.message());
                    } else {
                        buff.setValue("msg", "保存成功");
                    }
                    // 跳转回原页
                    var page = new RedirectPage(this, "TFrmSCMAccount.modifySysFunction");
                    return page;
                }
            }

            // 显示并清除提示信息
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }
}
