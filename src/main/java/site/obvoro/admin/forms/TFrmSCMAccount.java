package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * Builds the filter form, fetches users remotely and renders cards on phone or a grid on PC,
     * plus an export link.
     */
    @Override
    public IPage execute() throws WorkingException, ServiceExecuteException {
        // 页面顶部区域
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("帐号权限管理");

        // 页面底部区域
        UIFooter footer = jspPage.getFooter();

        // 增加账号功能
        if (OurInfoList.build().isPermit(this.getCorpNo())) {
            footer.addButton("增加", "TFrmSCMAccount.append");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("参考角色：用户当前角色是基于哪个角色创建的");
        section.addLine("自定角色：用户当前角色是否为自定义角色");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("企业角色管理").setSite("FrmUserRoles");
        section2.addUrl().setName("签核部门与职位查询").setSite("TFrmSCMAccount.searchDeptPosition");

        // The buffer is keyed by the user and this class's simple name, so search values persist
        // per user across requests; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmSCMAccount.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("blockCheck();"));

            // 查询条件表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);

            // 切换样式
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // Filters start hidden on phone. On PC they become selectable and use a separate
            // template id, so the two layouts keep separate saved configs.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // Defaults are set before readAll, so values from the request or buffer can replace
            // them.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}).readonly(false)).display(display);
            search.addBlock(style.getBoolean("启用否", "Enabled_")).display(display);
            search.dataRow().setValue("Enabled_", "1");

            // 加载配置
            search.loadConfig(this);
            // 读取参数
            search.readAll(getRequest(), "submit", "search");

            // 调用远程服务获取结果
            ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the message is shown, with no grid and no export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 切主题
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("用户帐号", "Code_").hideTitle(true));
                // The supplier reads dataOut's current record, so it yields each row's own Code_
                // only while the chunk is positioned on that row.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSCMAccount.allSet");
                    url.putParam("userCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text("设置"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("部门", "DeptName_"));
                block2.slot1(chunkCommonStyle.getCustomRowString("用户名称", "Name_", () -> {
                    UIDiv div = new UIDiv(null);
                    UIUrl url = new UIUrl(div);
                    url.setSite(String.format("UserInfo?code=%s", dataOut.getString("Code_")));
                    url.setText(dataOut.getString("Name_"));
                    boolean superUser = dataOut.getBoolean("SuperUser_");
                    if (superUser) {
                        UIImage img = new UIImage(div);
                        img.setCssProperty("title", "系统管理员");
                        img.setCssStyle("width: 1.25rem;height: 1.25rem;margin: -0.25rem 0 0 0.125rem;");
                        img.setSrc(ImageConfig.ADMIN());
                    }
                    return div.toString();
                }));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("参考角色", "ReferRoleName_"));
                // The number is an index into this list: 0 shows 普通帐号 and 1 shows 打印帐号.
                block3.slot1(chunkStyle.getNumber("帐号类型", "AccountType_").toList(new String[]{"普通帐号", "打印帐号"}));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowBoolean("自定角色", "DiyRole_").trueText("✔").falseText(""));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString2("登录手机", "LoginMobile_"));
                block5.slot1(chunkStyle.getString2("密保手机", "SecretMobile_"));
            } else {
                // 翻页表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "部门", "DeptName_", 6);
                new StringField(grid, "用户帐号", "Code_", 6).setShortName("").setAlign("center");
                new StringField(grid, "用户名称", "Name_", 8).createText((ds, html) -> {
                    boolean superUser = ds.getBoolean("SuperUser_");
                    String userCode = ds.getString("Code_");
                    String userName = ds.getString("Name_");
                    // Code and name come from user data and are escaped before going into the href
                    // and link text.
                    html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>", escapeHtml(userCode), escapeHtml(userName)));
                    if (superUser) {
                        html.print("<img src='%s' style='width: 1.25rem;height: 1.25rem;' title=\"系统管理员\" style=\"vertical-align:middle\">", ImageConfig.ADMIN());
                    }
                });
                new StringField(grid, "参考角色", "ReferRoleName_", 6);
                new BooleanField(grid, "自定角色", "DiyRole_", 3).setTrueText("✔").setFalseText("");
                new StringField(grid, "登录手机", "LoginMobile_", 5);
                new StringField(grid, "密保手机", "SecretMobile_", 5);
                // The same index mapping as on phone: 0 is 普通帐号 and 1 is 打印帐号.
                new RadioField(grid, "帐号类型", "AccountType_", 5).add("普通帐号", "打印帐号");
                new OperaField(grid).setValue("设置").setShortName("").createUrl((ds, url) -> {
                    url.setSite("TFrmSCMAccount.allSet");
                    url.putParam("userCode", ds.getString("Code_"));
                });
            }
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出用户清单(XLS)");
            // The path is the corp number, a dash, then the lower-cased CSP name. For corp 100001
            // it becomes "/100001-csp/TFrmSCMAccount.export".
            url.setSite("/%s-%s/TFrmSCMAccount.export", this.getCorpNo(), Original.CSP.name().toLowerCase());
            // The service id and export key tie the export to the exact query that produced this
            // list.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left in this form's buffer is shown once, then cleared so it does not
            // reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists accounts that have a sign-off department and position. The buffer is closed in finally
     * because it is not opened with try-with-resources.
     */
    public IPage searchDeptPosition() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("签核部门与职位查询");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("查询已设置签核部门与职位的帐号");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.searchDeptPosition");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSCMAccount.searchDeptPosition");
            new StringField(search, "部门", "dept_code_").setAutofocus(true);
            new StringField(search, "职位", "position_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 获取数据源
            ServiceSign svr = AdminServices.SvrWorkflow.searchUserDeptPosition.callLocal(this, search.current());
            // isFail puts the failure text on the page through the consumer, so no separate
            // message call is needed.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Sorting by department code keeps users of the same department together.
            dataOut.setSort("dept_code_");
            // 翻页表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "用户帐号", "user_code_", 4);
            col1.setAlign("center");
            StringField col2 = new StringField(grid, "用户名称", "user_name_", 4);
            col2.setShortName("");
            StringField col3 = new StringField(grid, "部门职位", "DeptPosition", 6);
            col3.createText((ds, html) -> {
                html.print(String.format("%s：%s", escapeHtml(ds.getString("dept_name_")), escapeHtml(ds.getString("position_"))));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue("设置");
            opera.createUrl((ds, url) -> {
                url.setSite("FrmUserDeptPosition");
                url.putParam("userCode", ds.getString("user_code_"));
                url.setTarget("_blank");
            });
            // On phone each record takes two lines: the index, name and action first, then code
            // and department-position as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * 权限资料复制方法，把来源账号的权限资料复制给当前设置的用户
     */
    public IPage copyAccount() {
        // This shares the allSet page's buffer, which supplies the target userCode and DiyRole
        // flag. Every outcome is reported through its msg and redirected back to allSet.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.allSet")) {
            String sourceUser = getRequest().getParameter("sourceUser");
            String targetUser = buff.getString("userCode");
            if (Utils.isEmpty(sourceUser)) {
                buff.setValue("msg", "被复制的用户账号为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // Account codes are numeric, so a non-numeric value means a user name was typed.
            if (Utils.isNotNumeric(sourceUser)) {
                buff.setValue("msg", "请输入被复制的用户帐号，不是输入帐号名字");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            if (Utils.isEmpty(targetUser)) {
                buff.setValue("msg", "用户账号为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");

            }
            // Copying an account onto itself is refused.
            if (targetUser.equals(sourceUser)) {
                buff.setValue("msg", "两个账号相同，请重新输入");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // 目标用户不是自定义角色时，先将其设置为自定义角色
            if (!buff.getBoolean("DiyRole")) {
                ServiceSign svr2 = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), DataRow.of("UserCode_", targetUser));
                // If the switch to a custom role fails, the copy is not attempted.
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "TFrmSCMAccount.allSet");
                }
            }

            ServiceSign svr = AdminServices.TAppUserAccesss.copyAccount.callRemote(new CenterToken(this), DataRow.of("target_user_", targetUser, "source_user_", sourceUser));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // Permissions take effect only after the target user logs in again, so the message
                // asks for that.
                buff.setValue("msg", String.format("已成功复制 %s 权限资料，请立即联系 %s 重新登录", UserList.getName(sourceUser), UserList.getName(targetUser)));
            }
            return new RedirectPage(this, "TFrmSCMAccount.allSet");

        }
    }

    /**
     * Returns "" for null. Replaces the five HTML-special characters, so "A&B<" becomes
     * "A&amp;B&lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
