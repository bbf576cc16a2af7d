/*
 * Runs the account and permission management screens as one Spring prototype web form; each public
 * method is a page action reached by a URL such as TFrmSCMAccount.allSet or
 * TFrmSCMAccount.modifySysFunction. The list action (execute) loads accounts from a remote service
 * and links each row to allSet. allSet summarises one account as cards and links on to the editing
 * actions for profile, device verification, key-data options, contact-object grants, role menus,
 * menu blacklist and job proxies. Actions pass state to each other through per-user MemoryBuffer
 * instances keyed by a form name; many share the "TFrmSCMAccount.allSet" buffer, which holds the
 * current userCode, the DiyRole flag and a one-shot "msg". Write actions call AdminServices,
 * HrServices or PdmServices, put the outcome into "msg" and redirect, and the landing page shows
 * that text and then clears it.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UITable;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UITr;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.admin.menus.entity.RoleMenuBlacklistEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.AllowViewCarAffiliatedType;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistoryData;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInTallyUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowLogisticsArrangeUP;
import site.obvoro.common.admin.options.user.ShowLogisticsOrderUP;
import site.obvoro.common.admin.options.user.ShowOutTallyUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.ProcList;
import site.obvoro.common.cache.RolesList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.SysFunctionOpenRecord;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IUserOption;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.fpl.CommonResourceAuthUtils;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueAccountToStaff;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.mis.other.HistoryType;

/**
 * Prototype scope makes the container build a new instance each time the bean is requested rather
 * than sharing one. The permission key "base.account.manage" named here is the same key the
 * actions pass to SecurityPolice.check together with "update", "insert" or "delete".
 */
@Webform(module = "it", name = "用户帐号管理", group = MenuGroupEnum.日常操作)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-12")
public class TFrmSCMAccount extends CustomForm {

    /**
     * Builds the account list page. A search form (free text, record cap, department, enabled
     * flag) is read from the request, and its whole row is sent to TAppUserInfo.userList. The
     * result is shown as cards on phones and as a paged grid elsewhere, each row linking to allSet
     * for that account. An export link and any pending message from append or delete are added
     * last.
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
            // The add button is shown only when OurInfoList permits the current corporation.
            // append() itself checks only the insert permission.
            footer.addButton("增加", "TFrmSCMAccount.append");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);

        // Help lines explaining the 参考角色 and 自定角色 columns shown in the list.
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("参考角色：用户当前角色是基于哪个角色创建的");
        section.addLine("自定角色：用户当前角色是否为自定义角色");

        // Toolbar links to the corporate role form and to searchDeptPosition.
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("企业角色管理").setSite("FrmUserRoles");
        section2.addUrl().setName("签核部门与职位查询").setSite("TFrmSCMAccount.searchDeptPosition");

        // The buffer key is the plain class name "TFrmSCMAccount". append and delete write their
        // "msg" under the same key before redirecting here, which is why the message pick-up at
        // the end of this block can show their results.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmSCMAccount.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("blockCheck();"));

            // 查询条件表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search form is bound to this user's buffer and posts back to this same action,
            // named by the class's simple name.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);

            // 切换样式
            SsrFormStyleDefault style = search.defaultStyle();

            // The free-text search button field is SearchText_, and its record cap is kept in
            // MaxRecord_.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // Department and enabled filters start hidden; on non-phone clients they switch to
            // selectable display, and a PC-specific template id is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // MaxRecord_ (500) and Enabled_ ("1") are set before loadConfig and readAll, so they
            // serve as starting values that stored configuration or submitted values can replace.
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
            // On a failed list call the service message is shown and the page is returned early,
            // so neither the list nor the export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // dataOut is used both as the display source and, through svr, as the origin of the
            // export link parameters below.
            DataSet dataOut = svr.dataOut();
            // Phones get a VuiChunk card per account; other clients get a DataGrid with the same
            // columns.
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
                // The supplier lambdas read dataOut's current record rather than taking a row
                // argument, so each card gets its own Code_ only because the chunk moves dataOut's
                // cursor while rendering.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmSCMAccount.allSet");
                    url.putParam("userCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text("设置"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("部门", "DeptName_"));
                // The name cell links to UserInfo?code=<Code_>, and for a SuperUser_ account it
                // adds the admin icon titled 系统管理员.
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
                // AccountType_ is shown by index: 0 becomes 普通帐号 and 1 becomes 打印帐号.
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
                // Code and name go through escapeHtml before being placed inside the anchor
                // markup. For example, a name "A&B" is written as "A&amp;B", so it cannot break
                // the surrounding tag.
                new StringField(grid, "用户名称", "Name_", 8).createText((ds, html) -> {
                    boolean superUser = ds.getBoolean("SuperUser_");
                    String userCode = ds.getString("Code_");
                    String userName = ds.getString("Name_");
                    // The href uses the same UserInfo?code= target as the phone card.
                    html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>", escapeHtml(userCode), escapeHtml(userName)));
                    if (superUser) {
                        html.print("<img src='%s' style='width: 1.25rem;height: 1.25rem;' title=\"系统管理员\" style=\"vertical-align:middle\">", ImageConfig.ADMIN());
                    }
                });
                new StringField(grid, "参考角色", "ReferRoleName_", 6);
                // DiyRole_ true shows a check mark and false shows nothing.
                new BooleanField(grid, "自定角色", "DiyRole_", 3).setTrueText("✔").setFalseText("");
                new StringField(grid, "登录手机", "LoginMobile_", 5);
                new StringField(grid, "密保手机", "SecretMobile_", 5);
                // Radio labels map to AccountType_ values in order, 0 then 1, matching the phone
                // card's list.
                new RadioField(grid, "帐号类型", "AccountType_", 5).add("普通帐号", "打印帐号");
                // Every row's 设置 link opens allSet with userCode set to that row's Code_.
                new OperaField(grid).setValue("设置").setShortName("").createUrl((ds, url) -> {
                    url.setSite("TFrmSCMAccount.allSet");
                    url.putParam("userCode", ds.getString("Code_"));
                });
            }
            // The export link is added for both layouts and lives in the toolbar.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出用户清单(XLS)");
            // The path is built from the corporation number and the lower-cased Original.CSP name,
            // for example "/<corpNo>-csp/TFrmSCMAccount.export".
            url.setSite("/%s-%s/TFrmSCMAccount.export", this.getCorpNo(), Original.CSP.name().toLowerCase());
            // The id and export key of this very userList call are passed as the service and
            // exportKey parameters of the export URL.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left in this buffer by append or delete is shown once and then replaced
            // with "", so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists accounts that have a sign-off department and position. The search fields dept_code_
     * and position_ are sent to SvrWorkflow.searchUserDeptPosition as a local call, the result is
     * sorted by department, and each row links to FrmUserDeptPosition in a new window.
     */
    public IPage searchDeptPosition() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("签核部门与职位查询");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("查询已设置签核部门与职位的帐号");

        // This buffer is opened without try-with-resources; the finally block at the end of the
        // method closes it on every path, including the early return after a failed search.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.searchDeptPosition");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The form posts back to this same action, so a submitted search reruns the whole
            // method with the new criteria.
            search.setAction("TFrmSCMAccount.searchDeptPosition");
            new StringField(search, "部门", "dept_code_").setAutofocus(true);
            new StringField(search, "职位", "position_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills the form row from the request before search.current() is handed to the
            // service.
            search.readAll();

            // 获取数据源
            ServiceSign svr = AdminServices.SvrWorkflow.searchUserDeptPosition.callLocal(this, search.current());
            // isFail with a consumer passes the failure text straight to the page before the early
            // return.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Sorting by dept_code_ keeps accounts of the same department next to each other in
            // the grid.
            dataOut.setSort("dept_code_");
            // 翻页表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "用户帐号", "user_code_", 4);
            col1.setAlign("center");
            StringField col2 = new StringField(grid, "用户名称", "user_name_", 4);
            col2.setShortName("");
            StringField col3 = new StringField(grid, "部门职位", "DeptPosition", 6);
            // Department name and position are joined with a full-width colon after HTML escaping;
            // for example dept_name_ "Sales" and position_ "Lead" display as "Sales：Lead".
            col3.createText((ds, html) -> {
                html.print(String.format("%s：%s", escapeHtml(ds.getString("dept_name_")), escapeHtml(ds.getString("position_"))));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue("设置");
            // The link carries the row's user_code_ as userCode and opens in a new window via
            // target _blank.
            opera.createUrl((ds, url) -> {
                url.setSite("FrmUserDeptPosition");
                url.putParam("userCode", ds.getString("user_code_"));
                url.setTarget("_blank");
            });
            // On phones the grid uses two lines per record: row number, name and link first, then
            // code and department/position as a table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
            }
        } finally {
            // Closing here keeps the buffer's lifetime equal to the method call, just as the
            // try-with-resources blocks elsewhere do.
            buff.close();
        }
        return jspPage;
    }

    /**
     * 权限资料复制方法，把来源账号的权限资料复制给当前设置的用户
     */
    public IPage copyAccount() {
        // The allSet buffer is used so that every message written here is shown by allSet after
        // the redirect. The same buffer supplies the target account and its DiyRole flag.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.allSet")) {
            // Without the update permission nothing is copied, and the user returns to allSet with
            // the refusal message.
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }
            String sourceUser = getRequest().getParameter("sourceUser");
            // The target is the account last loaded by allSet, taken from the shared buffer; only
            // the source account comes from the request, through the sourceUser input in allSet's
            // hidden copy dialog.
            String targetUser = buff.getString("userCode");
            // The empty check runs before the numeric check, so a blank source gets its own
            // message rather than the "not a name" one.
            if (Utils.isEmpty(sourceUser)) {
                buff.setValue("msg", "被复制的用户账号为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // Account codes are numeric, so any non-numeric input, such as a person's name, is
            // rejected before a service is called.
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
                // DiyRole was stored by allSet. When it is false, the target is first switched to
                // a custom role through UpdateToDiy, and the copy is abandoned if that switch
                // fails.
                ServiceSign svr2 = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), DataRow.of("UserCode_", targetUser));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "TFrmSCMAccount.allSet");
                }
            }

            // The remote copy receives both codes as target_user_ and source_user_; its failure
            // text or a success note becomes the message for allSet.
            ServiceSign svr = AdminServices.TAppUserAccesss.copyAccount.callRemote(new CenterToken(this), DataRow.of("target_user_", targetUser, "source_user_", sourceUser));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The success message names both accounts through UserList.getName and asks the
                // target user to log in again.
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
        // Sized to the input length, since output is at least that long.
        StringBuilder sb = new StringBuilder(text.length());
        // A single pass over the characters means the entities just appended are never scanned
        // again, so unlike encodeHtml no replacement order has to be kept.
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

    /**
     * Builds the permission summary for one account. The account is loaded by userCode through
     * TAppUserInfo.search, and its name, role, DiyRole and role code are stored in the shared
     * allSet buffer for the actions that follow. One card is then added per area: basic data,
     * device verification, key-data options, role menus, contact objects, history access, job
     * proxies, warehouse access and recent logs. Modify links are added only for callers with
     * update permission, and only for accounts that are not system users; registered plugins then
     * add their own cards.
     */
    public IPage allSet() {
        // A: 界面布局
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        jspPage.addCssFile("css/sheetCard.css");

        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("帐号权限设置");

        // B: 数据获取
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // js/TFrmSCMAccount.js supplies the copyAccount() and copySubmit() functions
            // referenced by the toolbar link and the button in the hidden div.
            jspPage.addScriptFile("js/TFrmSCMAccount.js");
            // The hidden copy dialog holds an input named sourceUser, which is the request
            // parameter copyAccount() reads as the source account.
            jspPage.appendContent(html -> {
                html.println("<div id='copyAccount' style='display: none;'>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("来源帐号：<input id='sourceUser' name='sourceUser' placeholder='请输入要复制的用户帐号'/>　");
                html.println("</div>");
                html.println("<button onclick='copySubmit()'>确认</button>");
                html.println("</div>");
            });

            // Links from the list pass userCode; actions that redirect back here without it rely
            // on the value held in this buffer, which is also where copyAccount, changeToDiy and
            // others read it from.
            String userCode = jspPage.getValue(buff, "userCode");

            ServiceSign svr = AdminServices.TAppUserInfo.search.callRemote(new CenterToken(this), DataRow.of(
                    "Code_", userCode));
            // The failure text goes to the page, which is returned without any cards.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet baseResult = svr.dataOut();
            // An empty result means no such account. The code is HTML-encoded before being placed
            // into the message, since it comes from the request.
            if (baseResult.eof()) {
                jspPage.setMessage(String.format("未找到帐号为%s的相关资料", encodeHtml(userCode)));
                return jspPage;
            }

            // C: 输出数据
            // a). 帐号基本资料
            UISheetHelp section = new UISheetHelp(toolbar);
            // The name from the service is escaped with escapeHtml and the code with encodeHtml
            // before either is written into the help text.
            section.addLine("用户名称：" + escapeHtml(baseResult.getString("Name_")));
            section.addLine("用户帐号：" + encodeHtml(userCode));

            // These values persist in the shared buffer. copyAccount and modifySysFunction read
            // DiyRole to decide whether UpdateToDiy must run before they change permissions.
            buff.setValue("Name", baseResult.getString("Name_"));
            buff.setValue("RoleName", baseResult.getString("RoleName"));
            // updateRole resets this flag to false after restoring a standard role.
            buff.setValue("DiyRole", baseResult.getBoolean("DiyRole_"));
            buff.setValue("roleCode", baseResult.getString("RoleCode_"));
            UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
            section1.setCaption("基本资料");

            new UIText(section1).setText(String.format("用户姓名：%s", baseResult.getString("Name_")));
            new UIText(section1).setText(String.format("所属部门：%s", baseResult.getString("DeptName_")));
            new UIText(section1).setText(String.format("联系电话：%s", baseResult.getString("Mobile_")));

            // b). 设备认证
            UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
            section2.setCaption("设备认证设置");

            String securityLevelName;
            // Levels 0 to 2 get descriptive labels; any other level is shown as its bare number,
            // for example 3 becomes "3".
            switch (baseResult.getInt("SecurityLevel_")) {
                case 0 -> securityLevelName = "0.不指定硬件";
                case 1 -> securityLevelName = "1.指定电脑主机";
                case 2 -> securityLevelName = "2.指定USB安全钥匙";
                default -> securityLevelName = baseResult.getInt("SecurityLevel_") + "";
            }
            new UIText(section2).setText(String.format("认证方式：%s", securityLevelName));
            // Passing 1 counts verification codes in use and 0 counts those waiting to be used;
            // these match the 使用中 and 待使用 states listed by setSecurityLevel.
            new UIText(section2).setText(String.format("已使用认证码个数：%s个", getAvailableVerifyCode(userCode, 1)));
            new UIText(section2).setText(String.format("待使用认证码个数：%s个", getAvailableVerifyCode(userCode, 0)));

            // c).关键信息权限
            UISheetCard section3 = new UISheetCard(jspPage.getDocument().getContent());
            section3.setCaption("关键资料权限设置");
            // Each price-visibility option is shown through asShow, so 0, 1 and 2 become readable
            // labels.
            new UIText(section3).setText(String.format("进货价权限：%s", asShow(baseResult.getInt("ShowInUP_"))));
            new UIText(section3).setText(String.format("零售价权限：%s", asShow(baseResult.getInt("ShowOutUP_"))));
            new UIText(section3).setText(String.format("批发价权限：%s", asShow(baseResult.getInt("ShowWholesaleUP_"))));
            new UIText(section3).setText(String.format("出厂价权限：%s", asShow(baseResult.getInt("ShowBottomUP_"))));

            // D).系统功能设置
            UISheetCard section4 = new UISheetCard(jspPage.getDocument().getContent());
            section4.setCaption("系统功能开放设置");

            String usersRole = baseResult.getString("RoleCode_");

            // 如果为自定义角色时，获取标准角色
            RolesList rolesList = RolesList.create();
            // The card's role lines are added only when the account's role code exists in
            // RolesList; otherwise the card stays with just its caption.
            rolesList.get(usersRole).ifPresent(item -> {
                String referRole = item.getStandardRole_();

                // The role type of the reference (standard) role falls back to 系统角色 when that role
                // is not in the list.
                var r = rolesList.get(referRole).map(UserRolesInfoEntity::getRoleType_).orElse(UserRolesInfoEntity.RoleTypeEnum.系统角色);
                new UIText(section4).setText(String.format("参考角色：%s（%s）", RolesList.getName(referRole), r.name()));

                // The user-role line appears only when the role code equals the account code
                // itself.
                if (userCode.equals(usersRole))
                    new UIText(section4).setText(String.format("用户角色：%s", RolesList.getName(usersRole)));
                // Menu and permission counts are taken from the reference role, not from the
                // account's own role code.
                new UIText(section4).setText(String.format("授权菜单：%s", rolesList.getAuthMenu(referRole).size()));
                new UIText(section4).setText(String.format("常用菜单：%s", rolesList.getUserMenu(referRole).size()));
                new UIText(section4).setText(String.format("权限代码：%s", rolesList.getProcList(referRole).size()));
                new UIText(section4).setText("功能描述：设置用户角色授权菜单、常用菜单、用户权限");
            });

            // D). 操作员对象权限
            DataRow headIn1 = DataRow.of("UserCode_", userCode, "Tag", "");
            // Download is called with an empty Tag and returns the account's granted object codes,
            // the same call setContactObject and authorize make.
            ServiceSign svr1 = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn1);
            DataSet ds1 = svr1.dataOut();
            String authorizeObject;
            // No grants means 无; a grant of "0000" means every object; anything else means a
            // partial grant.
            if (ds1.eof())
                authorizeObject = "无";
            else if (ds1.locate("ObjCode_", "0000"))
                authorizeObject = "所有对象";
            else
                authorizeObject = "部分对象";
            UISheetCard section5 = new UISheetCard(jspPage.getDocument().getContent());
            section5.setCaption("往来对象资源分配");
            new UIText(section5).setText(String.format("已授权对象：%s", authorizeObject));
            new UIText(section5).setText("功能描述：在此为当前用户分配企业各类关键资源");

            // E).设置历史数据权限
            String hideHistory = HideHistoryData.isOn(this, userCode) ? "是" : "否";
            UISheetCard section6 = new UISheetCard(jspPage.getDocument().getContent());
            section6.setCaption("设置历史数据权限");
            new UIText(section6).setText(String.format("隐藏历史交易数据：%s", hideHistory));
            new UIText(section6).setText("功能描述：在此为当前用户分配企业各类关键资源");

            // F).职务代理人
            ServiceSign svr3 = AdminServices.TAppUserInfo.getProxyUsers.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            // Unlike the other service calls in this card list, a failure here stops the page with
            // the service message.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            DataSet ds3 = svr3.dataOut();
            String beProxyUsers = "";
            // Only the account's own record in the result is examined. Its ProxyUsers_ text ends
            // with a comma, which is dropped: "1001,1002," becomes "1001,1002".
            if (ds3.locate("Code_", userCode) && !"".equals(ds3.getString("ProxyUsers_"))) {
                String proxyUsers = ds3.getString("ProxyUsers_");
                beProxyUsers = proxyUsers.substring(0, proxyUsers.length() - 1);
            }

            UISheetCard section7 = new UISheetCard(jspPage.getDocument().getContent());
            section7.setCaption("职务代理人设置");
            // The count is the number of returned records minus one, so three records display as
            // 2.
            new UIText(section7).setText(String.format("您当前有 %s 个职务代理人", ds3.size() - 1));
            if (!beProxyUsers.isEmpty())
                new UIText(section7).setText(String.format("帐号 %s 已委托您为职务代理", beProxyUsers));
            else
                new UIText(section7).setText("您当前还没有被委托为职务代理");
            new UIText(section7).setText("功能描述：在此设置的职务代理人可代当前用户行使单据签核的权限");

            // G).库别权限排查
            boolean enableSyncERP = EnableSyncERP.isOn(this);
            // The warehouse access card appears only when ERP sync is on or the corporation
            // enables warehouse access.
            if (enableSyncERP || CorpConfig.enableWHAccess(this)) {
                UISheetCard section8 = new UISheetCard(jspPage.getDocument().getContent());
                section8.setCaption("库别权限管控登记");
                new UIText(section8).setText("功能描述：在此设置库别权限管控");
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmWHAccess");
                url.putParam("userCode", userCode);
                // When the application origin is "csm", the TFrmWHAccess link also carries
                // isCsm=true.
                if ("csm".equals(ServerConfig.getAppOriginal()))
                    url.putParam("isCsm", "true");
                section8.getUrl().setName("修改").setUrl(url.getUrl());
            }
            // H).菜单操作和日志（权限信息历史记录）
            ServiceSign callLocal = AdminServices.SvrUserLogs.searchUserMenuLogs.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            // The menu, export and print counts are read from the head row of the log service
            // result.
            DataSet dataOut = callLocal.dataOut();
            UISheetCard section10 = new UISheetCard(jspPage.getDocument().getContent());
            section10.setCaption("用户执行菜单、导出、打印日志");
            new UIText(section10).setText("最近7天当前用户共：");
            // The log links URL-encode the account code, and the export and print links pass the
            // HistoryType ordinal as Type_ so the log page filters to that kind.
            new UIText(section10).setText(String.format("执行菜单 <a href=\"TSchViewUserLogs.searchMenuLogs?userCode=%s\">%s</a> 次；",
                    encodeParam(userCode), dataOut.head().getInt("MenuCount")));
            new UIText(section10).setText(String.format("导出文件 <a href=\"TSchViewUserLogs?Type_=%s&userCode=%s\">%s</a> 次；",
                    HistoryType.导出日志.ordinal(), encodeParam(userCode), dataOut.head().getInt("ExportCount")));
            new UIText(section10).setText(String.format("打印报表 <a href=\"TSchViewUserLogs?Type_=%s&userCode=%s\">%s</a> 次；",
                    HistoryType.打印日志.ordinal(), encodeParam(userCode), dataOut.head().getInt("PrintCount")));

            // Without update permission, the cards remain read-only and a notice replaces the
            // modify links.
            boolean hasPermission = SecurityPolice.check(this, "base.account.manage", "update");
            if (hasPermission) {
                // Unlock and password-reset links appear only for a super-user operator and never
                // on a system account. updatePassword enforces the same super-user test, whereas
                // unlock checks only the update permission.
                if (isSuperUser() && !UserList.isSystemUser(userCode)) {
                    // 当帐号锁定时，显示解锁帐号
                    new UIText(section1).setText(String.format("若帐号已被锁定可 <a href=\"TFrmSCMAccount.unlock?code=%s\">解锁帐号</a>", encodeParam(userCode)));
                    // 重置密码
                    new UIText(section2).setText(String.format("若忘记登录密码可 <a href=\"TFrmSCMAccount.updatePassword?code=%s\">重置密码</a>", encodeParam(userCode)));
                }

                // 不允许修改系统用户
                if (!UserList.isSystemUser(userCode)) {
                    // Modify links for basic data, device verification, key data and history
                    // access carry the encoded code; the role-menu link is built with
                    // UrlRecord.builder.
                    section1.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyData?code=%s", encodeParam(userCode)));
                    section2.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.setSecurityLevel?code=%s", encodeParam(userCode)));
                    section3.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyKeyInformation?userCode=%s", encodeParam(userCode)));
                    section4.getUrl().setName("修改").setUrl(UrlRecord.builder("TFrmSCMAccount.modifySysFunction")
                            .put("userCode", userCode).build().getUrl());
                    // The contact-object and proxy links carry no account code; setContactObject
                    // and setPositionProxy read userCode from this same allSet buffer. The
                    // contact-object page starts at PCode 0000.
                    section5.getUrl().setName("修改").setUrl("TFrmSCMAccount.setContactObject?PCode=0000");
                    section6.getUrl().setName("修改").setUrl(String.format("TFrmSCMAccount.modifyHistoryAccess?code=%s", encodeParam(userCode)));
                    // Proxy settings apply to the account held in the shared buffer.
                    section7.getUrl().setName("修改").setUrl("TFrmSCMAccount.setPositionProxy");
                }

                // The copy link is offered only with update permission; it opens the hidden div
                // added above.
                UISheetUrl section9 = new UISheetUrl(toolbar);
                section9.addUrl().setSite("javascript:copyAccount();").setName(
                        "复制其他账号权限");
            } else
                jspPage.setMessage("您没有修改权限，所以无法修改相关资料，若要修改，请与管理员联系！");

            // Each registered TFrmSCMAccount_allSetImpl gets the page and account code after the
            // built-in cards, so plugin cards appear last.
            for (var plugins : PluginsFactory.getPluginsList(this, TFrmSCMAccount_allSetImpl.class)) {
                plugins.dataCard(jspPage, userCode);
            }

            // A message left by copyAccount, changeToStd, updatePassword or another action that
            // redirects here is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
                return jspPage;
            }
        }
        return jspPage;
    }

    /**
     * UTF-8 form encoding for query values; for example "a b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Unlike escapeHtml there is no null check, and calling replace on a null value throws
     * NullPointerException.
     */
    private static String encodeHtml(String value) {
        // "&" must be replaced first; otherwise the entities added later would be escaped again,
        // e.g. "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Plugin contract for allSet: dataCard receives the page and the account code once per
     * implementation, after the built-in cards and before the pending message is shown.
     */
    public interface TFrmSCMAccount_allSetImpl extends PluginsImpl {
        void dataCard(UIPage page, String userCode);
    }

    /**
     * Switches the account held in the allSet buffer to a custom role through UpdateToDiy, then
     * sends the user to modifySysFunction with the outcome in "msg".
     */
    public IPage changeToDiy() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // The account comes from the shared allSet buffer or a userCode parameter; an empty
            // value returns to allSet before any service call.
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                buff.setValue("msg", "用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // 启用此用户的自定义角色
            ServiceSign svrDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), //
                    DataRow.of("UserCode_", userCode));
            // Either the failure text or the confirmation is stored; in both cases the redirect
            // below goes to modifySysFunction.
            if (svrDiy.isFail()) {
                buff.setValue("msg", svrDiy.dataOut().message());
            } else {
                buff.setValue("msg", String.format("%s 启用自定义角色", userCode));
            }
        }
        // The DiyRole flag in the buffer is not changed here, so a later modifySysFunction save
        // still checks it before saving.
        return new RedirectPage(this, "TFrmSCMAccount.modifySysFunction");
    }

    /**
     * Turns off the custom role. The account's role code is read from the cached UserList, its
     * standard role from RolesList, and UpdateToDefault is then called with that standard role. A
     * missing user raises UserNotFindException, and a missing role raises WorkingException.
     */
    public IPage changeToStd() throws WorkingException, UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // The account is the one held in the allSet buffer.
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                buff.setValue("msg", "%s 用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            // 从缓存中读取用户信息
            UserList usersList = UserList.build();
            // The role code comes from the user cache, not from the DiyRole and roleCode values
            // allSet stored in the buffer.
            String roleCode = usersList.get(userCode)//
                    .orElseThrow(() -> new UserNotFindException(userCode))//
                    .getRoleCode_();
            // 关闭角色自定义，同步参考角色的所有设置
            RolesList rolesList = RolesList.create();
            // The account's current role must exist in RolesList; its StandardRole_ is the role
            // the account returns to.
            String referRole = rolesList.get(roleCode)//
                    .map(UserRolesInfoEntity::getStandardRole_)//
                    .orElseThrow(() -> new WorkingException("%s 用户参考角色不存在", userCode));
            // The same service is used by updateRole, which instead passes the role the operator
            // picked.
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
        // Success and failure both end on allSet with the message set above.
        return new RedirectPage(this, "TFrmSCMAccount.allSet");
    }

    /**
     * Maps the price-visibility levels 0, 1 and 2 to their labels; any other value is returned as
     * its digits, so 5 gives "5".
     */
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

    /**
     * Shows the new-account form and, when opera is "append", creates the account. It checks the
     * insert permission, shows the remaining licensed account count, and validates name and role.
     * TAppUserInfo.append is called with an initial password. A staff record is queued when an
     * enabled position and a used salary plan exist, and the user is redirected to the
     * role-authorisation page or to modifyData.
     */
    public IPage append() throws WorkingException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("增加使用帐号");
        // The buffer key "TFrmSCMAccount" is the one execute reads, so refusals stored here appear
        // on the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount")) {
            // The client-side calls run on page load; initDefaultValueById refers to the
            // SecretMobile_ and Mobile_ fields defined below.
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("initDefaultValueById('SecretMobile_', 'Mobile_');");
            });
            // Without the insert permission the form is never built.
            if (!SecurityPolice.check(this, "base.account.manage", "insert")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount");
            }
            UIFormVertical search = page.createForm();
            search.setAction("TFrmSCMAccount.append");

            RolesList rolesList = RolesList.create();
            // The role choices are the corporation's own roles from RolesList.
            OptionField fdRole = new OptionField(search, "用户角色", "RoleCode_")
                    .copyValues(rolesList.getCorpRoles(this.getCorpNo()));
            fdRole.setShowStar(true);
            StringField fdName = new StringField(search, "用户姓名", "Name_");
            fdName.setShowStar(true);
            // The name starts as 作业员 and the exit time as 60 minutes; both are set before readAll,
            // so submitted values replace them.
            search.current().setValue(fdName.getField(), "作业员");
            CodeNameField fdDept = new CodeNameField(search, "所属部门", "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");//部门Dialog
            new StringField(search, "登录手机", "Mobile_");
            new StringField(search, "密保手机", "SecretMobile_");
            new StringField(search, "QQ号码 ", "QQ_");
            new StringField(search, "备注信息", "Remark_");

            StringField fdAutoExitTime = new StringField(search, "退出时长", "AutoExitTime_");
            // AutoExitTime_ is the idle time in minutes before the system logs the user out.
            search.current().setValue(fdAutoExitTime.getField(), 60);
            fdAutoExitTime.setMark(new UIText().setText("在未使用电脑达如上分钟数时， 自动退出系统"));

            // Account type option keys are "0" for a normal account and "1" for a printer account.
            OptionField fdAccountType = new OptionField(search, "帐号类型", "AccountType_");
            fdAccountType.put("0", "普通帐号");
            fdAccountType.put("1", "打印机帐号");

            // readAll runs after every field is declared, so all of them receive request values.
            search.readAll();

            UIFooter footer = page.getFooter();
            // The 'append' argument is the value the handler later expects in the opera parameter
            // before it creates anything.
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
            // The limit check runs only when the head row has fields. For example, MaxUsers_ 20
            // with UseNums_ 18 leaves 2 and shows the count line, whereas 20 with 20 leaves 0 and
            // redirects to the list with the limit message.
            DataRow maxUsersRow = svrMaxUsers.dataOut().head();
            if (maxUsersRow.size() > 0) {
                int maxUsers = maxUsersRow.getInt("MaxUsers_");
                int useNums = maxUsersRow.getInt("UseNums_");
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
            // Without opera=append the request only displays the form, so the checks and the
            // create call below are skipped.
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

            // Init_Password is set first and the form values are copied over it; the form has no
            // field of that name.
            DataRow headIn = new DataRow();
            headIn.setValue("Init_Password", "123456");
            headIn.copyValues(search.current());
            // The service result's head row later supplies the new UserCode_ used for the
            // redirect.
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
                // The staff record is queued only when both lookups returned data. It takes the
                // name, mobile and department from the form, the position name and plan code from
                // the current record of each lookup, and today's date for all three date fields.
                QueueAccountToStaff account = new QueueAccountToStaff();
                DataRow head = new DataRow();
                head.setValue("Name_", headIn.getString("Name_"));
                head.setValue("Mobile_", headIn.getString("Mobile_"));
                head.setValue("IDNumber_", headIn.getString("Mobile_"));
                head.setValue("IDAddress_", headIn.getString("Mobile_"));
                head.setValue("DeptCode_", headIn.getString("DeptCode_"));
                head.setValue("Position_", svrPosition.dataOut().getString("Name_"));
                head.setValue("CalculatePlan_", svrPlan.dataOut().getString("Code_"));
                head.setValue("EntryDate_", new FastDate());
                head.setValue("ChangeDate_", new FastDate());
                head.setValue("ContractEndDate_", new FastDate());
                account.append(this, head);
            }
            String userCode = dataOut.head().getString("UserCode_");
            // Roles listed in CommonResourceAuthUtils.captainRoles go straight to
            // TFrmSCMAccountUserAuth.auth; every other role opens modifyData for the new account.
            if (CommonResourceAuthUtils.captainRoles.contains(search.current().getString("RoleCode_"))) {
                // 如果是组长，自动跳转权限调整界面
                return new RedirectPage(this, String.format("TFrmSCMAccountUserAuth.auth?userCode=%s", userCode));
            } else {
                return new RedirectPage(this, String.format("TFrmSCMAccount.modifyData?code=%s", userCode));
            }

        }
    }

    /**
     * Hands the account code to TFrmAccountSet2 by writing it into that form's own buffer as
     * userCode, then redirects there without parameters.
     */
    public IPage modifyHistoryAccess() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccountSet2")) {
            // The buffer is closed by the try block before the redirect is returned.
            buff.setValue("userCode", code);
        }
        return new RedirectPage(this, "TFrmAccountSet2");
    }

    // 修改用户资料
    public IPage modifyData() throws DataValidateException {
        // Edits one account's profile. It loads the account, its sign-off department positions and
        // its login and secret mobiles, and refuses non-super operators editing a super user. It
        // builds toolbar links for related actions, including enable/disable. On opera=modify it
        // sends the edited row to TAppUserInfo.modify and redirects back to itself with the
        // result.
        UICustomPage jspPage = new UICustomPage(this);
        String code = getRequest().getParameter("code");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        // The second breadcrumb returns to allSet for the same code.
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

        // The allSet buffer is used because unlock, resign and updateUsed store their results
        // there before redirecting to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // stopRun ends the action with the given text when the code parameter is an empty
            // string.
            if ("".equals(code))
                DataValidateException.stopRun("帐号未找到，请确认是否存在！", true);

            // Refusals go back to allSet rather than to this page.
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }

            var form = new UIFormVertical(jspPage.getContent());
            // The form posts back to this action with the same code, so a save rerun reloads the
            // account first.
            form.setAction("TFrmSCMAccount.modifyData?code=" + code);
            form.setId("modify");

            // 是否为超级用户
            boolean superUser = this.isSuperUser();

            // Only active positions (status_ true) are listed; each becomes one "dept(position)"
            // line after a leading space. For example, Sales/Lead and HR/Clerk give "
            // Sales(Lead)\nHR(Clerk)\n".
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
            // The joined text is placed in dept_name_, which the read-only 签核部门职位 textarea below
            // displays.
            record.setValue("dept_name_", deptPosition);
            form.setRecord(record);

            // 下载帐号服务的数据
            String accountId = record.getString("ID_");
            // Mobiles come from a separate account service keyed by the record's ID_, not from the
            // user record.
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
            // Only non-empty mobiles overwrite the form values, so an empty download leaves the
            // user record's values in place.
            if (!Utils.isEmpty(loginMobile))
                form.current().setValue("LoginMobile_", loginMobile);
            if (!Utils.isEmpty(secretMobile))
                form.current().setValue("SecretMobile_", secretMobile);

            // This check runs after the lookups; a non-super operator is sent back to allSet with
            // a message instead of seeing the form.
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
            // The toggle link always flips the state: Enabled_ "0" offers 启用帐号 with enabled=1, and
            // any other value offers 停用帐号 with enabled=0. The disabled case also loads
            // js/TFrmSCMAccount.js and runs page_main().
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
            // updateUsed receives both code and the new enabled value.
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

            // Only the option matching the current AccountType_ is offered, and the field is
            // read-only, so the type cannot be changed here.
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
            // readAll runs after the record is set and every field is declared, so submitted
            // values replace the loaded ones.
            form.readAll();

            // The 'modify' argument corresponds to the opera value the save branch tests.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            String name = fdName.getString();

            // Any opera value other than "modify" only displays the form and the pending message.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                if (name == null || "".equals(name)) {
                    jspPage.setMessage("请输入员工姓名");
                    return jspPage;
                }
                // The outgoing row is the form row with three adjustments: Enabled_ set to "",
                // Mobile_ removed, and BelongCorpCode_ set to "" whenever the loaded record had
                // one.
                DataRow headIn = new DataRow();
                headIn.copyValues(form.current());
                headIn.setValue("Enabled_", "");
                headIn.remove("Mobile_");
                if (!"".equals(record.getString("BelongCorpCode_")))
                    headIn.setValue("BelongCorpCode_", "");

                // A failure keeps the user on the filled form with the service message.
                ServiceSign svr4 =
                        AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this), headIn);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.dataOut().message());
                    return jspPage;
                }
                // The success message is stored in the allSet buffer and shown by the reloaded
                // page through the pick-up below.
                buff.setValue("msg", String.format("帐号%s的相关信息修改成功！", code));
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            } else {
                // Shows and clears a message left by this action's save or by unlock, resign or
                // updateUsed.
                String str = jspPage.getValue(buff, "msg");
                if (!"".equals(str)) {
                    jspPage.setMessage(str);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Resets the password of the account given in the code parameter and returns to allSet with
     * the outcome.
     */
    public IPage updatePassword() {
        String userCode = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            // Both the update permission and super-user status are required, matching the
            // condition under which allSet shows the reset link.
            if (!SecurityPolice.check(this, "base.account.manage", "update") || !isSuperUser()) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }
            ServiceSign svr = AdminServices.TAppUserInfo.resetPassword
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            // The success text names 123456 as the new password; that value is fixed in this
            // message, not read from the service result.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format(
                        "帐户 %s 密码已被重置为 %s", userCode, "123456"));
        }
        return new RedirectPage(this, "TFrmSCMAccount.allSet");
    }

    /**
     * Enables or disables the account in code according to the enabled parameter, then returns to
     * modifyData. A missing permission shows a dialog page instead of redirecting.
     */
    public IPage updateUsed() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            String code = getRequest().getParameter("code");
            String enabled = getRequest().getParameter("enabled");

            // This refusal is shown in the dialog page, not stored in the buffer.
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                jspPage.setMessage("您没有此权限，请与管理员联系！");
                return jspPage;
            }
            ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code, "Enabled_", enabled));

            // Only a successful change to the 停用 ordinal also updates the account's department
            // position status.
            if (!svr.isFail() && String.valueOf(UserInfoEntity.EnableEnum.停用.ordinal()).equals(enabled)) {
                AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this,
                        DataRow.of("user_code_", code));
            }
            // "1" reports 启用 and any other value reports 停用.
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", String.format("帐号 %s 已成功 %s！", code, "1".equals(enabled) ? "启用" : "停用"));

            // The message is in the allSet buffer, which modifyData reads.
            return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
        }
    }

    /**
     * Deletes an account by code and userid after checking the delete permission, updates its
     * department position status, and returns to the list with a message.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount")) {

            String code = getRequest().getParameter("code");
            String ID = getRequest().getParameter("userid");

            // A missing delete permission or a failed delete leaves the user on a dialog page with
            // the message.
            if (!SecurityPolice.check(this, "base.account.manage", "delete")) {
                jspPage.setMessage("您没有此权限，请与管理员联系！");
                return jspPage;
            }
            // Both the account code and its ID_ are sent to DeleteUsers.
            ServiceSign svr = AdminServices.TAppUserInfo.DeleteUsers
                    .callRemote(new CenterToken(this), DataRow.of("Code_", code, "ID_", ID));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The position status update runs only after a successful delete, and its result is
            // not checked.
            AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this, DataRow.of("user_code_", code));
            // The "TFrmSCMAccount" buffer is the one execute reads after the redirect.
            buff.setValue("msg", String.format("帐号%s已成功删除！", code));

            return new RedirectPage(this, "TFrmSCMAccount");
        }
    }

    /**
     * 设置用户权限（设备密钥）首页
     */
    public IPage setSecurityLevel() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("设备认证设置");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 显示帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、每个验证码的有效期是15分钟");
        section.addLine("2、超过3个月未使用需重新认证");
        section.addLine("3、未绑定手机号的用户系统会显示验证码");
        section.addLine("4、已绑定手机号的用户请查看短信验证码");
        section.addLine("5、删除设备验证码会将使用中用户踢下线");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.setSecurityLevel")) {
            // allSet's link passes code; securityLevelDelete redirects here without it, so the
            // value then comes from this form's own buffer.
            String userCode = jspPage.getValue(buff, "code");
            // A code not found in UserList raises UserNotFindException instead of rendering the
            // page.
            UserInfoEntity userinfo = (UserInfoEntity) UserList.build().get(userCode).orElseThrow(() -> new UserNotFindException(userCode));

            // The breadcrumb back to allSet is added only once the account code is known.
            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.setCaption("帐号详情");
            infoSection.addLine("用户代码：%s", userCode);
            infoSection.addLine("用户名称：%s", userinfo.getName_());
            // 下载用户的设备验证信息
            ServiceSign svr = AdminServices.SvrDeviceVerify.DownloadAccountVerify
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            // A failed download shows the service message and returns the page with only the help
            // sections.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            String mobile = userinfo.getMobile_();
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(dataGrid);
            StringField col2 = null;
            // 未绑定手机号时才显示验证码
            if (Utils.isEmpty(mobile)) {
                col2 = new StringField(dataGrid, "验证码 ", "VerifyCode_", 3);
                col2.setAlign("center");
            }

            RadioField col1 = new RadioField(dataGrid, "状态 ", "Used_", 3);
            col1.setAlign("center");
            // Used_ values map in order: 0 待使用, 1 使用中, 2 已停用.
            col1.add("待使用", "使用中", "已停用");
            StringField col5 = new StringField(dataGrid, "名称 ", "MachineName_", 4);
            col5.setShortName("");
            new StringField(dataGrid, "设备码", "MachineCode_", 12);
            DateTimeField col6 = new DateTimeField(dataGrid, "首次使用", "FirstTime_");
            DateTimeField col7 = new DateTimeField(dataGrid, "上次使用", "LastTime_");
            OperaField opera = new OperaField(dataGrid);
            opera.setAlign("center");
            opera.setValue("删除");
            // Each delete link carries the account code and the row's MachineCode_.
            opera.createUrl((dataRow, url) -> {
                url.setSite("TFrmSCMAccount.securityLevelDelete");
                url.putParam("userCode", userCode);
                url.putParam("machineCode", dataRow.getString("MachineCode_"));
            });

            // On phones each device is shown as several lines: name first, then status, the code
            // where shown, the two times and the delete link.
            if (getClient().isPhone()) {
                dataGrid.addLine().addItem(new AbstractField[]{it, col5});
                dataGrid.addLine().addItem(new AbstractField[]{col1}).setTable(true);
                if (Utils.isEmpty(mobile)) {
                    dataGrid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                }
                dataGrid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
                dataGrid.addLine().addItem(new AbstractField[]{col7}).setTable(true);
                dataGrid.addLine().addItem(new AbstractField[]{opera}).setTable(true);
            }
            // Shows and clears the result left by securityLevelDelete.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 查询指定账号下的验证码数量
     *
     * @param userCode 账号编号
     * @param used     小于 2 时按此状态过滤，否则不按状态过滤
     * @return 返回满足条件的数量
     */
    private int getAvailableVerifyCode(String userCode, int used) {
        DataRow headIn = new DataRow();
        headIn.setValue("UserCode_", userCode);
        // With used 0 or 1 only codes in that state are counted; 2 or more sends no Used_ filter,
        // so all codes are counted.
        if (used < 2) {
            headIn.setValue("Used_", used);
        }
        ServiceSign svr = AdminServices.SvrDeviceVerify.getAllAvailableVerifyCode.callRemote(new CenterToken(this),
                headIn);
        // When the service returns no record, the count is 0.
        if (svr.dataOut().size() > 0) {
            return svr.dataOut().getInt("Count_");
        }
        return 0;
    }

    /**
     * 删除设备密钥
     */
    public IPage securityLevelDelete() {
        String userCode = getRequest().getParameter("userCode");
        String machineCode = getRequest().getParameter("machineCode");
        // The result goes into setSecurityLevel's buffer, and the redirect carries no parameters,
        // so that page reuses its buffered code and shows this message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.setSecurityLevel")) {
            ServiceSign svr = AdminServices.SvrDeviceVerify.DeleteVerifyCode
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode,
                            "MachineCode_", machineCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "该验证码已被删除！");
            }
        }
        // Both success and failure return to the device list.
        return new RedirectPage(this, "TFrmSCMAccount.setSecurityLevel");
    }

    /**
     * 关键资料权限设置：显示所有关键资料
     */
    public IPage modifyKeyInformation() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("关键资料权限设置");
        // This buffer is shared with modify and the process methods, which read userCode from it
        // and leave their result message here through getRedirectPage.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.modifyKeyInformation")) {
            // allSet's link passes userCode; later visits reuse the buffered value.
            String userCode = jspPage.getValue(buff, "userCode");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");

            // The refusal is written into the allSet buffer through a second, nested buffer,
            // because the redirect goes to allSet.
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmSCMAccount.allSet")) {
                    buff1.setValue("msg", "您没有此权限，请与管理员联系！");
                    return new RedirectPage(this, "TFrmSCMAccount.allSet");
                }
            }

            // An unknown code shows a message instead of the option list.
            if (UserList.build().get(userCode).isEmpty()) {
                jspPage.setMessage(String.format("%s 用户代码不存在", userCode));
                return jspPage;
            }
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.addLine("设置对象：%s(%s)", UserList.getName(userCode), userCode);

            // 下载用户配置信息
            ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            // One row per option from DownloadOptions: Name_ is the description and ValueName the
            // current state.
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(dataGrid);
            StringField col1 = new StringField(dataGrid, "参数描述", "Name_", 15);
            col1.setShortName("");
            StringField col2 = new StringField(dataGrid, "当前状态", "ValueName", 4);
            OperaField opera = new OperaField(dataGrid);
            opera.setShortName("");
            opera.setValue("设置");
            // The option's Code_ is passed as code; modify uses it to choose which editor to show.
            opera.createUrl((dataRow, url) -> {
                url.setSite("TFrmSCMAccount.modify");
                url.putParam("code", dataRow.getString("Code_"));
            });

            if (getClient().isPhone()) {
                dataGrid.addLine().addItem(new AbstractField[]{it, col1, opera});
                dataGrid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
            }
            // Shows and clears the success message left by getRedirectPage.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 关键资料权限设置：分别显示不同的设置页面
     */
    public IPage modify() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.addLeftMenu("TFrmSCMAccount.allSet", "帐号权限设置");
        header.addLeftMenu("TFrmSCMAccount.modifyKeyInformation", "关键资料权限设置");
        header.setPageTitle("设置权限");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置权限");

        // code is the option key; the account comes from the modifyKeyInformation buffer.
        String code = getRequest().getParameter("code");
        // Opening the modifyKeyInformation buffer ties this action to the account chosen there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSCMAccount.modifyKeyInformation")) {
            jspPage.addCssFile("css/TFrmVineOptions.css");
            // Every processing branch receives the same page, option key and account.
            String userCode = jspPage.getValue(buff, "userCode");
            // The option key is compared with each option bean's getKey(). The eight
            // price-visibility options use the 0/1/2 editor; the three discount options use a
            // numeric field; AllowViewCarAffiliatedType uses a free text box; every other key uses
            // the on/off editor.
            if (Application.getBean(ShowInUP.class).getKey().equals(code)
                    || Application.getBean(ShowOutUP.class).getKey().equals(code)
                    || Application.getBean(ShowWholesaleUP.class).getKey().equals(code)
                    || Application.getBean(ShowLogisticsOrderUP.class).getKey().equals(code)
                    || Application.getBean(ShowBottomUP.class).getKey().equals(code)
                    || Application.getBean(ShowOutTallyUP.class).getKey().equals(code)
                    || Application.getBean(ShowInTallyUP.class).getKey().equals(code)
                    || Application.getBean(ShowLogisticsArrangeUP.class).getKey().equals(code)) {
                // 各类单价显示权限
                return this.processShowInUPOutUP(jspPage, code, userCode);
            } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code)
                    || Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code)
                    || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code))
                // 最大折扣类权限
                return this.processMaxDiscount(jspPage, code, userCode);
            else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
                // 文本输入框设置
                return this.processTextBox(jspPage, code, userCode);
            }
            // 设置各类 Option 的默认显示页面
            return this.processCommon(jspPage, code, userCode);
        }
    }

    /**
     * 文本框类型参数的设置处理
     *
     * @param jspPage  页面
     * @param code     Option代号
     * @param userCode 被设置的用户
     */
    private IPage processTextBox(UICustomPage jspPage, String code, String userCode) {
        // The form is always built first; the save below runs only when an opera parameter is
        // present.
        this.setProcessInfo(jspPage, code, userCode);
        String submit = getRequest().getParameter("opera");
        // A missing or empty opera means a plain display, so the page is returned with the form
        // only.
        if (submit != null && !"".equals(submit)) {
            String value = getRequest().getParameter("textBox");
            // 下载用户配置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions
                    .callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // The save sends the account's full option list, downloaded again and copied into a
            // new DataSet with UserCode in the head, with only this option's Value_ changed.
            DataSet dataIn2 = new DataSet();
            dataIn2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                dataIn2.append();
                dataIn2.copyRecord(ds1.current());
            }
            // An option the account has never set is added as a new record.
            if (!dataIn2.locate("Code_", code)) {
                dataIn2.append();
                dataIn2.setValue("Code_", code);
            }
            dataIn2.setValue("Value_", value);
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions
                    .callRemote(new CenterToken(this), dataIn2);
            // On failure the submitted text is put back on the page under Value.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                jspPage.add("Value", value);
                return jspPage;
            }
            // Success goes through getRedirectPage, which leaves the success message for
            // modifyKeyInformation.
            return this.getRedirectPage();
        }
        return jspPage;
    }

    private IPage processMaxDiscount(UICustomPage jspPage, String code, String userCode) {
        // 设置网页 参数
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        // Only a request with a non-empty opera saves; otherwise only the form from setProcessInfo
        // is shown.
        if (submit != null && !"".equals(submit)) {
            double value;
            // 判断是 设置最大 直接折扣 还是销售成本调价
            if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code)
                    || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
                // Non-numeric input falls back to 1 for the two discount-rate options; for example
                // "abc" becomes 1.0.
                value = Utils.strToDoubleDef(getRequest().getParameter("maxDiscount"), 1);
            } else {
                // AllowMaxDiscountPrice falls back to -1 when its input does not parse.
                value = Utils.strToDoubleDef(getRequest().getParameter("maxDiscountPrice"), -1);
            }
            // 获取后台对应的折扣或调价 设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // The whole current option list is rebuilt and saved, not just the changed option.
            DataSet dataIn2 = new DataSet();
            dataIn2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                dataIn2.append();
                dataIn2.copyRecord(ds1.current());
            }
            // 判断后台有没有设置选项 有则执行下一步 没有则新增对应的设置选项对象
            if (!dataIn2.locate("Code_", code)) {
                dataIn2.append();
                dataIn2.setValue("Code_", code);
            }
            //将对应的设置写入到对应数据库对象中
            dataIn2.setValue("Value_", value);
            //将已修改内容写入对应表（保存）
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), dataIn2);
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                // The parsed number is put back on the page when the save fails.
                jspPage.add("Value", value);
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    private IPage processShowInUPOutUP(UICustomPage jspPage, String code, String userCode) {
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        // showInUpOutUp is the field name setProcessInfo gives the 0/1/2 selector.
        if (submit != null && !"".equals(submit)) {
            // 获取前台设置的是否显示进货成本/销售成本信息
            String value = getRequest().getParameter("showInUpOutUp");
            // 获取后台对应的设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // The full option set is copied so that dependent options can be changed in the same
            // save.
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                ds2.append();
                ds2.copyRecord(ds1.current());
            }
            // 判断后台有没有设置选项 有则执行下一步 没有则新增对应的设置选项对象
            if (!ds2.locate("Code_", code)) {
                ds2.append();
                ds2.setValue("Code_", code);
            }
            //将对应的设置写入到对应数据库对象中
            ds2.setValue("Value_", value);
            // 若为进货成本且设置为0 则自动把能浏览货品毛利的权限设置为off
            if (Application.getBean(ShowInUP.class).getKey().equals(code) && "0".equals(value)) {
                // Value_ for the chosen option was written before these locate calls, because each
                // locate moves the cursor to another record. Only options already present in the
                // account's list are changed.
                if (ds2.locate("Code_", Application.getBean(AllowViewProfit.class).getKey())) {
                    ds2.setValue("Value_", "off");
                }
            }
            // 若为销售成本且设置为0 则自动把显示批发价、底价的设置都设置为0
            if (Application.getBean(ShowOutUP.class).getKey().equals(code) && "0".equals(value)) {
                //  设置显示批发价
                if (ds2.locate("Code_", Application.getBean(ShowWholesaleUP.class).getKey())) {
                    // Turning retail-price visibility to 0 also sets wholesale and bottom-price
                    // visibility to "0".
                    ds2.setValue("Value_", "0");
                }
                //  设置显示底价
                if (ds2.locate("Code_", Application.getBean(ShowBottomUP.class).getKey())) {
                    ds2.setValue("Value_", "0");
                }
            }
            // The chosen option and any dependent changes are saved together in one call.
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), ds2);
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    // 设置跳转页
    private RedirectPage getRedirectPage() {
        // Stores the success message in the modifyKeyInformation buffer and redirects there, where
        // it is shown once and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSCMAccount.modifyKeyInformation")) {
            buff.setValue("msg", "设置该参数成功！");
            return new RedirectPage(this, "TFrmSCMAccount.modifyKeyInformation");
        }
    }

    private IPage processCommon(UICustomPage jspPage, String code, String userCode) {
        // 设置网页 参数
        setProcessInfo(jspPage, code, userCode);
        // get传值
        String submit = getRequest().getParameter("opera");
        // common is the on/off selector built by setProcessInfo.
        if (submit != null && !"".equals(submit)) {
            // 获取前台设置的是否显示值
            String value = getRequest().getParameter("common");
            // 获取后台对应的设置信息
            ServiceSign svr1 = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode));
            if (svr1.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode", userCode);
            while (ds1.fetch()) {
                ds2.append();
                ds2.copyRecord(ds1.current());
            }
            // An existing option stores "on" only for the exact value "on"; anything else,
            // including a missing value, becomes "off".
            if (ds2.locate("Code_", code)) {
                // 设置的值
                if ("on".equals(value)) {
                    // 为开启时 写入传过来的on
                    ds2.setValue("Value_", value);
                } else {
                    // 为关闭时 写入off
                    ds2.setValue("Value_", "off");
                }
            } else {
                // 没有数据 直接append
                ds2.append();
                // A new option record takes the submitted value as it came from the request.
                ds2.setValue("Code_", code);
                ds2.setValue("Value_", value);
            }
            // 判断 允许输入优惠核销码关闭时 自动改动优惠核销最大折扣调价
            if (Application.getBean(AllowCouponInput.class).getKey().equals(code) && "off".equals(value)) {
                // 判断是否有该设置值 有则下一步 没有直接提交服务
                if (ds2.locate("Code_", Application.getBean(AllowMaxDiscountPrice.class).getKey())) {
                    // 若优惠核销码为off 则最大调价为-1
                    ds2.setValue("Value_", -1);
                }
            }
            // 统一调用服务 写入数据表中
            ServiceSign svr2 = AdminServices.SvrUserOption.SaveUserOptions.callRemote(new CenterToken(this), ds2);
            // The chosen option and, when AllowCouponInput is turned off, an AllowMaxDiscountPrice
            // of -1 are saved together.
            if (svr2.isFail()) {
                // 失败 返回失败信息，并在前台显示
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            return getRedirectPage();
        }
        return jspPage;
    }

    /**
     * Manages which contact-object categories the account from the allSet buffer may access. A
     * breadcrumb is built from PCode, the categories under PCode are listed with 授权 and 子级授权
     * links, and the current grants are listed with 删除 links that call deleteAuthorize.
     */
    public IPage setContactObject() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmSCMAccount_setContactObject.css");
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("往来对象资源分配");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmSCMAccount.allSet")) {
            // userCode and PCode both live in the allSet buffer; authorize and deleteAuthorize
            // redirect back with the buffered PCode.
            String userCode = jspPage.getValue(buff, "userCode");
            // This first value may come from the buffer; the paging check below can replace it.
            String PCode = jspPage.getValue(buff, "PCode");

            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置对象：%s(%s)", UserList.getName(userCode), userCode);
            section.addLine("注：若设置为允许所有对象，系统将自动清除对子分类的授权");

            // 对象分类的header信息
            UIGroupBox box0 = new UIGroupBox(jspPage.getContent());
            UILabel text = new UILabel(box0);

            // Without a pageno parameter, PCode is taken directly from the request, so a link
            // without PCode resets it to the top level. Grid paging keeps the buffered value.
            if (getRequest().getParameter("pageno") == null) {
                PCode = getRequest().getParameter("PCode");
            }

            // "0000" shows a blank header; another non-empty code shows a breadcrumb; an empty or
            // missing code shows a link to the 0000 level.
            if (PCode != null && !"".equals(PCode)) {
                if ("0000".equals(PCode)) {
                    text.setText(" ");
                } else {
                    // Codes are nested in 4-character steps. For "10011002" the loop yields the
                    // prefixes "1001" and "10011002", each looked up by name and linked, joined by
                    // "—".
                    StringBuilder title = new StringBuilder();
                    // 加速查询缓存
                    BatchCache<ObjectTypeEntity> objects = EntityQuery.findBatch(this,
                            ObjectTypeEntity.class);
                    // 循环拆分字符串（长度为4的整数倍）
                    for (int i = 0; i < PCode.length(); i += 4) {
                        // substring(0, i + 4) assumes the code length is a multiple of 4.
                        String code = PCode.substring(0, i + 4);
                        // 缓存查询
                        String objectName = objects.getOrDefault(ObjectTypeEntity::getName_, code);
                        title.append(String.format("【<a href=\"TFrmSCMAccount.setContactObject?PCode=%s\">%s</a>】",
                                HtmlUtils.htmlEscape(code), HtmlUtils.htmlEscape(String.valueOf(objectName))));
                        // The separator is added between parts, not after the last one.
                        if (i + 4 < PCode.length()) {
                            title.append("—");
                        }
                    }
                    text.setText(String.format("上级对象：【%s】—%s",
                            "<a href=\"TFrmSCMAccount.setContactObject?PCode=\">一级对象</a>",
                            title));
                }
            } else {
                text.setText(String.format("上级对象：【%s】",
                        "<a href=\"TFrmSCMAccount.setContactObject?PCode=0000\">一级对象</a>"));
            }

            // 判断是否有权限进行此操作
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                // The permission check comes after the header so the refusal redirect still
                // records the message in the allSet buffer.
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.allSet");
            }
            // 获取已授权对象信息
            DataRow headIn1 = DataRow.of("UserCode_", userCode, "Tag", "");
            // The account's existing grants come from the same Download call allSet uses for its
            // summary.
            ServiceSign svr1 = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // 获取已授权对象信息数据
            DataSet ds1 = svr1.dataOut();
            // 对象分类数据
            DataRow headIn2 = new DataRow();
            // With a PCode the children of that category are requested; otherwise the level-0
            // categories are requested.
            if (PCode != null && !"".equals(PCode)) {
                headIn2.setValue("PCode_", PCode);
            } else {
                headIn2.setValue("Level_", 0);
            }
            // 获取对象分类列表
            ServiceSign svr2 = PdmServices.TAppObjType.GetTypeList.callLocal(this, headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet ds2 = svr2.dataOut();
            boolean hasData = false;
            // An empty list under "0000" gets one added row, 所有对象 with code 0000, so the
            // grant-everything option can be chosen.
            if (ds2.size() == 0) {
                if ("0000".equals(PCode)) {
                    // The added row exists only in this page's DataSet; nothing is saved.
                    ds2.append();
                    ds2.setValue("Name_", "所有对象");
                    ds2.setValue("Code_", "0000");
                    ds2.setValue("Remark_", "");
                    hasData = true;
                }
            } else {
                hasData = true;
            }

            // 可授权对象
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            box1.setCssClass("AuthObject");
            UILabel lb1 = new UILabel(box1);
            lb1.setText("可授权对象：");
            // 可授权对象
            DataGrid grid = jspPage.createGrid(box1, ds2);
            // The notice is added outside the grid when there is nothing to grant.
            if (!hasData) {
                new UILabel(jspPage.getContent()).setText("此对象下面未找到其对应的子对象！");
            }

            ItField it1 = new ItField(grid);
            StringField col1 = new StringField(grid, "对象代码", "Code_", 4);
            StringField col2 = new StringField(grid, "对象名称", "Name_", 4);
            StringField col3 = new StringField(grid, "备注信息", "Remark_", 4);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("授权");
            // The 授权 link sends the row's Code_ to authorize.
            opera.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.authorize");
                url.putParam("code", rs2.getString("Code_"));
            });

            // PCode is reassigned above, so the lambda needs an effectively final copy.
            String PCode1 = PCode;
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            opera1.setValue("子级授权");
            // From the 0000 page the child link clears PCode and goes to the top level; from any
            // other page it descends into the row's Code_.
            opera1.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.setContactObject");
                if (!"0000".equals(PCode1)) {
                    url.putParam("PCode", rs2.getString("Code_"));
                } else {
                    url.putParam("PCode", "");
                }
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col2, opera, opera1);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3);
            }

            // 已授权对象列表
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            box2.setCssClass("AlreadyObject");
            UILabel lb2 = new UILabel(box2);
            lb2.setText("已授权对象列表：");

            DataGrid grid1 = jspPage.createGrid(box2, ds1);

            ItField it2 = new ItField(grid1);
            StringField col4 = new StringField(grid1, "对象类别", "objCode_name", 4);
            col4.createText((rs2, html) -> {
                // The category column prints a label for the first four characters of ObjCode_
                // (0000, 1001 to 1005) and the raw characters for any other code.
                String code = Utils.copy(rs2.getString("ObjCode_"), 1, 4);
                switch (code) {
                    case "0000":
                        html.print("所有");
                        break;
                    case "1001":
                        html.print("客户");
                        break;
                    case "1002":
                        html.print("供应商");
                        break;
                    case "1003":
                        html.print("商品");
                        break;
                    case "1004":
                        html.print("帐号");
                        break;
                    case "1005":
                        html.print("部门");
                        break;
                    default:
                        html.print(code);
                }
            });
            StringField col5 = new StringField(grid1, "授权对象编码", "ObjCode_", 4);
            StringField col6 = new StringField(grid1, "授权对象名称", "ObjName_", 4);

            OperaField opera2 = new OperaField(grid1);
            opera2.setShortName("");
            opera2.setValue("删除");
            opera2.createUrl((rs2, url) -> {
                url.setSite("TFrmSCMAccount.deleteAuthorize");
                url.putParam("code", rs2.getString("ObjCode_"));
            });

            // When nothing is granted, the empty grid is followed by a notice.
            if (ds1.size() == 0) {
                new UILabel(jspPage.getContent()).setText("您现在还未授权任何对象！");
            }

            if (getClient().isPhone()) {
                grid1.addLine().addItem(it2, col4, opera2);
                grid1.addLine().addItem(col5, col6).setTable(true);
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 将所选对象加入用户的授权列表
     */
    public IPage authorize() {
        JspPageDialog jspPage = new JspPageDialog(this);

        // code is the granted object code; PCode in this method is the row code, while the
        // redirect uses the buffered PCode for the page being viewed.
        String PCode = getRequest().getParameter("code");
        // The four characters taken from the start of the object code are tested against existing
        // grants below.
        String code = Utils.copy(PCode, 1, 4);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // The account comes from the allSet buffer, as on setContactObject.
            DataRow headIn = DataRow.of("UserCode_", jspPage.getValue(buff, "userCode"), "Tag", "");
            ServiceSign svr = PdmServices.TAppUserAccredit.Download.callLocal(this, headIn);
            // 查询失败就跳转回原来的页面并提示错误
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            DataSet ds = svr.dataOut();

            // An existing 0000 grant covers everything, so nothing more is added.
            if (ds.locate("ObjCode_", "0000")) {
                buff.setValue("msg", "您已经授权了所有类别，不需要再做其他授权了！");
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            // A grant of the same four-character code is treated as a duplicate.
            if (ds.locate("ObjCode_", code)) {
                buff.setValue("msg", "此类别已经添加到授权列表中！");
                return new RedirectPage(this,
                        "TFrmSCMAccount.setContactObject?PCode=" + jspPage.getValue(buff, "PCode"));
            }

            // A new DataSet carries the full grant list with the account and empty Tag in its
            // head.
            DataSet ds2 = new DataSet();
            ds2.head().setValue("UserCode_", jspPage.getValue(buff, "userCode"));
            ds2.head().setValue("Tag", "");

            // 授权全部类别（0000）时不保留原有的授权记录
            if (!"0000".equals(PCode)) {
                // Granting "0000" starts from an empty list, so the earlier grants are dropped;
                // any other code keeps them and adds one record.
                while (ds.fetch()) {
                    ds2.append();
                    ds2.copyRecord(ds.current());
                }
            }

            // 新增授权信息到授权列表上
            ds2.append();
            ds2.setValue("ObjCode_", PCode);

            // The Append service receives the whole list, not just the new grant.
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
     * Removes one grant by rebuilding the account's grant list without it and sending the list
     * through the same Append service as authorize.
     */
    public IPage deleteAuthorize() {
        JspPageDialog jspPage = new JspPageDialog(this);

        // code here is the granted ObjCode_ from the grid row.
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

            // All current grants are copied first; the matching one is then removed.
            while (ds.fetch()) {
                ds2.append();
                ds2.copyRecord(ds.current());
            }

            // An unmatched code deletes nothing, and the unchanged list is still sent.
            if (ds2.locate("ObjCode_", PCode)) {
                ds2.delete();
            }

            // Append receives the reduced list with the same head fields as in authorize.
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
     * Lists the roles available to the account, as returned by DownloadAccountSet for the current
     * industry, with a radio per role; the account's standard role is preselected. Saving is left
     * to saveRole() in js/TFrmSCMAccount.js, while updateRole reads a roleCode parameter.
     */
    public IPage setSysFunctionOpen() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmSCMAccount.js");

        UIFooter footer = jspPage.getFooter();
        // Both the button and the radio markup rely on js/TFrmSCMAccount.js, loaded above.
        footer.addButton("保存", "javascript:saveRole();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {

            String userCode = jspPage.getValue(buff, "userCode");

            //检查是否有权限进操作
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                // The refusal returns to allSet with the account code in the URL.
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

            // The industry code limits which roles are returned.
            ServiceSign svr = AdminServices.TAppUserInfo.DownloadAccountSet.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode, "IndustryCode_", getIndustry()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataRow headOut = dataSet.head();
            // StandardRole_ from the head row is the role whose radio is rendered checked.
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
                        // Radios share the name roleName and carry each role's Code_ as value;
                        // only the row whose code equals the standard role is checked.
                        boolean isCheck = referRole.equals(record.getString("Code_"));
                        html.print("<input type=\"radio\" name=\"roleName\" value=\"%s\" ",
                                record.getString("Code_"));
                        if (isCheck) {
                            html.print("checked='checked' />");
                        } else {
                            html.print("/>");
                        }
                    });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Restores the account in the allSet buffer to the role given by roleCode. It refuses unknown
     * accounts and refuses non-super operators changing a super user, calls UpdateToDefault, and
     * on success clears the buffered DiyRole flag.
     */
    public IPage updateRole() {

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // roleCode is the only request input; the account comes from the buffer.
            String roleCode = getRequest().getParameter("roleCode");

            String userCode = jspPage.getValue(buff, "userCode");
            //检查目标用户是否存在
            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(userCode);
            // Refusals and failures return to setSysFunctionOpen, while success goes to
            // modifySysFunction.
            if (userOpt.isEmpty()) {
                buff.setValue("msg", String.format("%s 目标用户信息不存在", userCode));
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }
            //判断操作人是否有处理超级用户权限
            if (!isSuperUser() && userOpt.map(UserInfoEntity::getSuperUser_).orElse(false)) {
                // An empty SuperUser_ value counts as false through orElse.
                buff.setValue("msg", "你没有修改超级用户资料的权限");
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }

            // The same service changeToStd uses, here with the operator-selected role.
            ServiceSign svr = AdminServices.TAppUserAccesss.UpdateToDefault.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", userCode, "RoleCode_", roleCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount.setSysFunctionOpen");
            }
            // Clearing DiyRole makes the next modifySysFunction save call UpdateToDiy first.
            buff.setValue("DiyRole", false);

            buff.setValue("msg", "重置成功");
        }

        // The outcome message waits in the allSet buffer for modifySysFunction.
        return new RedirectPage(this, "TFrmSCMAccount.modifySysFunction");
    }

    /**
     * Shows the account's function permissions grouped by menu group, with nine action checkboxes
     * per function, and saves them on submit. Saving first switches the account to a custom role
     * when the buffered DiyRole flag is false, then sends each function's Code_ and flags to
     * TAppUserAccesss.Save.
     */
    public IPage modifySysFunction() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/modifySysFunction.css");
        jspPage.addScriptFile("js/modifySysFunction.js");
        jspPage.addScriptCode(html -> {
            html.println("initTdEvent();");
            html.println("initCheckEvent('execute');");
        });
        UIFooter footer = jspPage.getFooter();
        // Save and restore buttons appear only with update permission; the restore button opens
        // setSysFunctionOpen.
        boolean hasPermission = SecurityPolice.check(this, "base.account.manage", "update");
        if (hasPermission) {
            footer.addButton("保存", "javascript:save();");
            footer.addButton("恢复", "TFrmSCMAccount.setSysFunctionOpen");
        }

        // This buffer is closed in the finally block, which covers the several early returns
        // inside the nested block.
        var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmSCMAccount.allSet");
        try {
            String userCode = jspPage.getValue(buff, "userCode");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("it", "系统设置");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
            header.setPageTitle("修改角色权限");

            UserList userList = UserList.build();
            // An account missing from UserList raises UserNotFindException before any service
            // call.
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
                // The industry menu count and the role menu count are display-only; neither result
                // is used again.
                sectionHelp.addLine("%s、用户授权菜单 %s", integer.incrementAndGet(), dataRoles.size());
                //页头跳转链接
                UISheetUrl sectionUrl = new UISheetUrl(toolbar);
                sectionUrl.setCaption("权限分组");
                String userCard = String.format("%s（%s）", userCode, UserList.getName(userCode));
                // Super users get the admin icon after their code and name in the heading div.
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
                // Functions are grouped by Group_ in the order buildGroupMenus returns.
                Map<String, List<SysFunctionOpenRecord>> items = buildGroupMenus(dataOut);
                // 准备表单
                UIForm form = new UIForm(jspPage.getContent());
                new UIButton(form).setName("submit").setValue("submit");
                // Each group gets its own DataSet, and the row counter continues across groups, so
                // numbering runs through the whole page.
                for (String key : items.keySet()) {
                    DataSet dataSet = new DataSet();
                    List<SysFunctionOpenRecord> list = items.get(key);
                    for (SysFunctionOpenRecord function : list) {
                        dataSet.append();
                        // it_ is the running number shown in the 序 column.
                        dataSet.setValue("it_", atomic.incrementAndGet());
                        // Field names of SysFunctionOpenRecord become field names in the row,
                        // which is why the rendering below reads lower-case keys such as code,
                        // name, execute and print.
                        copyToRecord(function, dataSet.current());
                        dataSet.setValue("Menus", function.getMenus());
                    }

                    // 手机端以表格显示
                    if (getClient().isPhone()) {
                        // Groups without functions get no title on phones; on other clients the
                        // whole group is skipped.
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
                            // A function with sub-menus gets a toggle span and a hidden child row
                            // listing them.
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
                            // Each checkbox is named after its action and carries the function
                            // code as its value, the same shape the grid version emits.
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
                        // Each non-empty group also gets a toolbar link that calls toggleTable
                        // with the group name.
                        if (!dataSet.eof()) {
                            sectionUrl.addUrl().setSite(String.format("javascript:toggleTable('%s');", key)).setName(key);
                            new UIDiv(form).setText(key).setCssClass("tableTitle");
                            DataGrid grid = jspPage.createGrid(form, dataSet);

                            new StringField(grid, "序", "it_", 2).setAlign("center");
                            new StringField(grid, "权限名称", "name", 8);
                            AbstractField execute = new StringField(grid, "执行", "checkbox", 4).setAlign("center")
                                    .setShortName("");
                            // These lambdas read the outer dataSet rather than the ds argument,
                            // relying on the grid moving that set's cursor as it renders each row.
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
                            // The label is set inside the URL builder, so it is chosen again for
                            // every row as that row is rendered.
                            childrenMenu.createUrl((ds, url) -> {
                                // 高级设置 appears when the function has any of the listed flags set
                                // and a non-empty Menus value; otherwise the link text is empty.
                                if (((ds.getBoolean("execute") || ds.getBoolean("append") || ds.getBoolean("fnl")
                                        || ds.getBoolean("cancel")
                                        || ds.getBoolean("recycle") || ds.getBoolean("print") || ds.getBoolean("output"))
                                        && ds.hasValue("Menus"))) {
                                    childrenMenu.setValue("高级设置");
                                } else {
                                    childrenMenu.setValue("");
                                }
                                // load_blacklist receives the role, the function code and the
                                // account.
                                url.setSite("TFrmSCMAccount.load_blacklist").putParam("roleCode", roleCode).putParam("procCode", ds.getString("code"))
                                        .putParam("userCode", userCode);
                            });

                            // The grid's second line shows the Menus text across eleven columns
                            // under a blank first cell.
                            AbstractGridLine line1 = grid.getLine(1);
                            new StringField(line1, "", "blank");
                            new StringField(line1, "", "Menus").createText((ds, html) -> {
                                html.println(ds.getString("Menus"));
                            });
                            // The second line is hidden for functions whose Menus is empty.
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
                        // When the buffer says the account is not yet on a custom role, it is
                        // switched before saving, and the save is abandoned if the switch fails.
                        var tokenSign = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this),
                                DataRow.of("UserCode_", userCode));
                        if (tokenSign.isFail(jspPage::setMessage)) {
                            return jspPage;
                        }
                    }
                    // The saved list is the same GetProcList result used for display.
                    DataSet dataSet = withProcSign.dataOut();
                    dataSet.first();
                    // Every flag is cleared first, so only boxes that arrive checked in the
                    // request end up true.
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

                    // Each array lists the function codes whose box of that action was checked; an
                    // action with no checked box yields null and is skipped.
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
                        // locate moves the cursor to the function with that code before its flag
                        // is set.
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
                    // Only Code_ and the nine flags are sent, with the account in the head.
                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("UserCode_", userCode);
                    dataSet.first();
                    while (dataSet.fetch()) {
                        dataIn.append();
                        dataIn.copyRecord(dataSet.current(),
                                "Code_", "Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_",
                                "Print_", "Output_");
                        // A function without Execute_ has all its other flags cleared. For
                        // example, a row with only the print box checked is saved with Print_
                        // false.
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
                    // The result message is stored in the buffer and shown after the redirect back
                    // to this page.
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
            // Shows and clears messages left by changeToDiy, updateRole or an earlier save.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            // Runs on every return path from the try block.
            buff.close();
        }
    }

    /**
     * 加载修改权限
     */
    public IPage load_blacklist() {
        // Shows the advanced (blacklist) settings for one function of a role. The first row holds
        // the function's own permission flags; the following rows are the role's blacklist entries
        // for menus under the same function. Each row gets one checkbox per
        // RoleMenuBlacklistEntity field, and the form posts to save_blacklist.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifySysFunction.js");
        // 应用初始化复选框
        jspPage.addScriptCode(html -> html.println("initCheckEvent('execute_');"));

        // This buffer is shared with save_blacklist, which reads userCode and procCode from it and
        // redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.load_blacklist")) {
            // 获取查询参数
            String userCode = jspPage.getValue(buff, "userCode");
            // modifySysFunction's link passes roleCode, procCode and userCode.
            String roleCode = jspPage.getValue(buff, "roleCode");
            String procCode = jspPage.getValue(buff, "procCode");

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("it", "系统设置");
            header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
            header.addLeftMenu(String.format("TFrmSCMAccount.allSet?userCode=%s", userCode), "帐号权限设置");
            // 把角色功能权限作为子菜单
            header.addLeftMenu(String.format("TFrmSCMAccount.modifySysFunction?userCode=%s", userCode), "修改角色权限");
            header.setPageTitle("角色权限高级设置");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("用户代码：%s", userCode));
            section1.addLine(String.format("用户名称：%s", UserList.getName(userCode)));
            section1.addLine(String.format("角色代码：%s", roleCode));
            section1.addLine(String.format("角色名称：%s", RolesList.getName(roleCode)));
            ServiceSign procSvr;
            DataSet dataSet = new DataSet();
            // ==========================根据单据生成 start===================================
            {
                // 生成单据设置
                procSvr = AdminServices.TAppUserAccesss.downloadByProc.callRemote(new CenterToken(this), DataRow.of("ProcCode_", procCode, "RoleCode_", roleCode));
                // A failed download ends the page with the service message.
                if (procSvr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                // 生成单据授权
                String[] sourceFields = new String[]{"Execute_", "Append_", "Modify_", "Delete_", "Final_", "Cancel_", "Recycle_", "Print_", "Output_"};
                String[] targetFields = new String[]{"execute_", "append_", "modify_", "delete_", "final_", "cancel_", "recycle_", "print_", "output_"};
                // The function row uses the function name as module name and the function code as
                // menu name, and has no menu_code_.
                dataSet.append().setValue("module_name_", ProcList.getName(procCode))
                        .setValue("menu_name_", procCode)
                        .copyRecord(procSvr.dataOut().current(), sourceFields, targetFields);
            }
            // ==========================根据单据生成 end===================================

            // ==========================根据权限黑名单生成 begin===================================
            //  生成权限
            ServiceSign svr = AdminServices.SvrRoleMenuBlacklist.searchWithSameProc.callRemote(new CenterToken(this),
                    DataRow.of("role_code_", roleCode, "proc_code_", procCode));
            // Blacklist rows are appended after the function row.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            // 单据授权所在的第一行
            DataRow firstDataRow = dataSet.current();
            // firstDataRow was taken before appending, so it stays the function row that the
            // checkbox rule below consults.
            dataSet.appendDataSet(svr.dataOut());
            // ==========================根据权限黑名单生成 end===================================

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("权限菜单");
            section2.setHideDocument(true);
            // The summary counts skip the function row. For example, 10 menu rows with 7 having
            // execute_ true show 10 in total, 7 usable and 3 forbidden.
            List<DataRow> dataMenus = dataSet.records().subList(1, dataSet.records().size());

            long execute = dataMenus.stream()
                    .map(dataRow -> dataRow.getBoolean("execute_"))
                    .filter(item -> item).count();
            section2.addLine("权限所有菜单 %s", dataMenus.size());
            section2.addLine("角色可用菜单 %s", execute);
            section2.addLine("角色禁止菜单 %s", dataMenus.size() - execute);

            // 生成表头
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmSCMAccount.save_blacklist");
            form.setId("form");

            DataGrid grid = jspPage.createGrid(form, dataSet);
            new ItField(grid);
            new StringField(grid, "菜单编号", "form_no_", 4).setAlign("center");
            new StringField(grid, "菜单模组", "module_name_", 4).setAlign("center");
            new StringField(grid, "菜单名称", "menu_name_", 8);
            // One checkbox column per entry in fieldsMap: the key is the checkbox name and the map
            // value is the header.
            for (String fieldKey : RoleMenuBlacklistEntity.fieldsMap.keySet()) {
                String fieldName = RoleMenuBlacklistEntity.fieldsMap.get(fieldKey);
                // Checkbox values are the row's menu_code_, which save_blacklist collects per
                // field name.
                StringField touchField = new StringField(grid, fieldName, "checkbox", 3);
                touchField.createText((record, html) -> {
                    html.print("<input type='checkbox' name='%s' value='%s' ",
                            fieldKey, record.getString("menu_code_"));
                    if (record.getBoolean(fieldKey))
                        html.println("checked='checked'");
                    // menu_code_不存在的情况 或者 procCode里的此值为false都不应该可以点击
                    if (!(record.hasValue("menu_code_") && firstDataRow.getBoolean(fieldKey))) {
                        // Disabled boxes are not submitted by browsers, so the function row and
                        // any action the function itself lacks never reach save_blacklist.
                        html.println("disabled");
                    }
                    html.println("/>");
                }).setAlign("center");
            }

            UIFooter footer = jspPage.getFooter();
            // The button submits the form by its id "form".
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 保存黑名单
     */
    public IPage save_blacklist() {
        UICustomPage jspPage = new UICustomPage(this);

        // Same buffer as load_blacklist, so the buffered account and function code of the page
        // just viewed are used.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.load_blacklist")) {
            // 获取查询参数
            String userCode = jspPage.getValue(buff, "userCode");
            String procCode = jspPage.getValue(buff, "procCode");
            // 验证参数
            if (Utils.isEmpty(userCode)) {
                // An empty account returns to load_blacklist with a message.
                buff.setValue("msg", "用户代码不允许为空");
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 把角色更改为diy
            ServiceSign svrUserDiy = AdminServices.TAppUserAccesss.UpdateToDiy.callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode));
            // The account is always switched to a custom role before the blacklist is saved, and
            // nothing is saved if that fails.
            if (svrUserDiy.isFail()) {
                buff.setValue("msg", "用户自定义角色启用失败");
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 如果角色代号为空就默认用户代号为角色代号
            String roleCode = UserList.build().get(userCode).map(UserInfoEntity::getRoleCode_).orElse(userCode);
            // 查找展示的所有黑名单
            ServiceSign svr = AdminServices.SvrRoleMenuBlacklist.searchWithSameProc.callRemote(new CenterToken(this),
                    DataRow.of("role_code_",
                            roleCode,
                            "proc_code_",
                            procCode));
            // A failed lookup stores its text in the buffer for load_blacklist.
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, "TFrmSCMAccount.load_blacklist");
            }
            // 查找数据库中的所有黑名单，再与新的对比，要保存的 业务权限字段应加在该方法
            DataSet dataOut = svr.dataOut();
            // 需要参加业务权限列在此加入数组内
            String[] targetFields = new String[]{"execute_", "append_", "modify_", "delete_", "final_", "cancel_", "recycle_", "print_", "output_"};
            // 查找勾选的的所有业务权限
            DataSet dataIn = new DataSet();
            // One row is built per menu code, with true set for each action field whose checkbox
            // carried that code.
            for (String field : targetFields) {
                // 黑名单数据只存了3列数据 菜单代号 业务权限 角色
                String[] fileds = this.getRequest().getParameterValues(field);
                if (Utils.isEmpty(fileds)) {
                    continue;
                }
                // Empty values are skipped, and a code seen under an earlier field reuses its
                // existing row.
                for (String menuCode : fileds) {
                    // 空的不进行加入
                    if (Utils.isEmpty(menuCode)) {
                        continue;
                    }
                    // 如果新的没有此菜单代号进行添加
                    if (!dataIn.locate("menu_code_", menuCode)) {
                        // locate leaves the cursor on an existing row, so the setValue below marks
                        // the right one.
                        dataIn.append().setValue("menu_code_", menuCode);
                    }
                    dataIn.setValue(field, true);
                }
            }
            // 把原有黑名单的菜单代号也加入
            while (dataOut.fetch()) {
                // Existing blacklist menus not checked in any field are added with no flags, so
                // they are sent too. For example, checking execute_ and print_ for M1 and print_
                // for M2, with M1, M2 and M3 already stored, sends M1 {execute_, print_}, M2
                // {print_} and M3 {}.
                String menuCode = dataOut.getString("menu_code_");
                if (!dataIn.locate("menu_code_", menuCode)) {
                    dataIn.append().setValue("menu_code_", menuCode);
                }
            }
            // The role goes in the head of the outgoing set.
            DataRow current = dataIn.head();
            current.setValue("role_code_", roleCode);
            // The outcome message is shown by load_blacklist after the redirect.
            ServiceSign svrSave = AdminServices.SvrRoleMenuBlacklist.save.callRemote(new CenterToken(this), dataIn);
            if (svrSave.isFail()) {
                buff.setValue("msg", svrSave.message());
            } else {
                buff.setValue("msg", "保存成功");
            }
            // The redirect carries role, function and account explicitly.
            String url = UrlRecord.builder("TFrmSCMAccount.load_blacklist")
                    .put("roleCode", roleCode)
                    .put("procCode", procCode)
                    .put("userCode", userCode)
                    .build().getUrl();
            return new RedirectPage(this, url);
        }
    }

    /**
     * Copies an object's declared fields into a DataRow by field name using reflection. Superclass
     * fields are not read.
     */
    private static void copyToRecord(Object obj, DataRow record) {
        try {
            // getDeclaredFields covers only fields declared on the object's own class.
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                if (!field.getName().isEmpty()) {
                    fieldName = field.getName();
                }
                // The modifier bits must equal exactly PUBLIC (1), PRIVATE (2) or PROTECTED (4);
                // any added bit such as STATIC (8) or FINAL (16), for example private final (18),
                // and package-private fields (0) are skipped.
                if (field.getModifiers() == 1) {
                    record.setValue(fieldName, field.get(obj));
                } else if (field.getModifiers() == 2 || field.getModifiers() == 4) {
                    // Private and protected fields need setAccessible before field.get can read
                    // them.
                    field.setAccessible(true);
                    record.setValue(fieldName, field.get(obj));
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Access errors are printed and end the copy; fields copied before the error stay in
            // the row.
            e.printStackTrace();
        }
    }

    /**
     * Returns checkbox markup named after the action field with the function code as value,
     * checked when the field's text is "true"; for example field "print" and code "P1" give
     * name='print' value='P1'.
     */
    private String setTdChecked(DataSet ds, String field, String value) {
        String html;
        if ("true".equals(ds.getString(field))) {
            html = String.format("<input type='checkbox' name='%s' value='%s' checked='checked'>", field, value);
        } else {
            html = String.format("<input type='checkbox' name='%s' value='%s'>", field, value);
        }
        return html;
    }

    /**
     * Groups the functions in dataSet by their Group_ value, with one list per group from
     * TAppSysProc.listGroup.
     */
    private Map<String, List<SysFunctionOpenRecord>> buildGroupMenus(DataSet dataSet) {
        // LinkedHashMap keeps the sorted group order for the rendering loop in modifySysFunction.
        Map<String, List<SysFunctionOpenRecord>> items = new LinkedHashMap<>();
        DataSet groupList = AdminServices.TAppSysProc.listGroup.callRemote(new CenterToken(this)).dataOut();
        // Groups are sorted by name before the keys are created, so every group from the service
        // is present, even with an empty list.
        groupList.setSort(new String[]{"Group_"});
        while (groupList.fetch()) {
            String group = groupList.getString("Group_");
            items.put(group, new ArrayList<>());
        }
        // first() resets the cursor so every record is visited even if the set was read before.
        for (dataSet.first(); dataSet.fetch(); ) {
            String group = dataSet.getString("Group_");
            // Functions without a group are left out of every list.
            if ("".equals(group)) {
                continue;
            }
            DataRow dataRow = dataSet.current();
            SysFunctionOpenRecord function = new SysFunctionOpenRecord(dataRow);
            // Records whose group is not in listGroup find no list here.
            List<SysFunctionOpenRecord> list = items.get(group);
            list.add(function);
        }
        return items;
    }

    /**
     * Builds the edit form for one user option. The stored value for the account and option key is
     * loaded, the option bean supplies the title and default, and the editor type matches the
     * branch modify chose. The field names it creates are the request parameters the process
     * methods read.
     */
    private void setProcessInfo(UICustomPage jspPage, String code, String userCode) {
        // The lookup is filtered by both account and option code, so at most the one option is
        // expected.
        ServiceSign svr = AdminServices.SvrUserOption.DownloadOptions.callRemote(new CenterToken(this), DataRow.of("UserCode_", userCode, "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        String value = "";
        // All IUserOption beans are indexed by getKey(); two beans with the same key would make
        // Collectors.toMap throw IllegalStateException.
        Map<String, IUserOption> map = Application.getContext().getBeansOfType(IUserOption.class).values().stream().collect(Collectors.toMap(IUserOption::getKey, Function.identity()));
        IUserOption bean = map.get(code);
        String name = bean.getTitle();
        // A stored value wins. Otherwise the discount options start at "0", the price option at
        // "-1", the text option at "", and any other option at its bean default or "off".
        if (!ds.eof()) {
            value = ds.getString("Value_");
        } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code) || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
            value = "0";
        } else if (Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code)) {
            value = "-1";
        } else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
            value = "";
        } else {
            // 未设置时采用选项的默认值，没有默认值则为 off
            if (!Utils.isEmpty(bean.getDefault())) {
                value = bean.getDefault();
            } else {
                value = "off";
            }
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction(String.format("TFrmSCMAccount.modify?code=%s", code));
        form.setId("modify");
        // The price-visibility options get a 0/1/2 selector named showInUpOutUp, with the same
        // labels as asShow.
        if (Application.getBean(ShowInUP.class).getKey().equals(code) || Application.getBean(ShowOutUP.class).getKey().equals(code)
                || Application.getBean(ShowLogisticsOrderUP.class).getKey().equals(code) || Application.getBean(ShowWholesaleUP.class).getKey().equals(code)
                || Application.getBean(ShowBottomUP.class).getKey().equals(code) || Application.getBean(ShowOutTallyUP.class).getKey().equals(code)
                || Application.getBean(ShowInTallyUP.class).getKey().equals(code) || Application.getBean(ShowLogisticsArrangeUP.class).getKey().equals(code)) {
            OptionField fdShowInUpOutUp = new OptionField(form, name, "showInUpOutUp");
            fdShowInUpOutUp.put("0", "不允许查看");
            fdShowInUpOutUp.put("1", "允许查看");
            fdShowInUpOutUp.put("2", "允许查看、修改");
            form.current().setValue(fdShowInUpOutUp.getField(), value);
        } else if (Application.getBean(AllowMaxDiscount.class).getKey().equals(code) || Application.getBean(AllowMaxDiscountPrice.class).getKey().equals(code) || Application.getBean(AllowBCMaxDiscount.class).getKey().equals(code)) {
            // This branch is chosen by comparing code with the literal "AllowMaxDiscountPrice": a
            // match gets maxDiscountPrice and anything else gets maxDiscount, the names
            // processMaxDiscount reads.
            if (!"AllowMaxDiscountPrice".equals(code)) {
                StringField fdMaxDiscount = new StringField(form, name, "maxDiscount");
                fdMaxDiscount.setRequired(true);
                form.current().setValue(fdMaxDiscount.getField(), value);
            } else {
                StringField fdMaxDiscountPrice = new StringField(form, name, "maxDiscountPrice");
                fdMaxDiscountPrice.setRequired(true);
                form.current().setValue(fdMaxDiscountPrice.getField(), value);
            }
        } else if (Application.getBean(AllowViewCarAffiliatedType.class).getKey().equals(code)) {
            // textBox is the parameter processTextBox reads.
            StringField fdTextBox = new StringField(form, name, "textBox");
            form.current().setValue(fdTextBox.getField(), value);
        } else {
            // Every other option gets an on/off selector named common, as read by processCommon.
            OptionField fdCommon = new OptionField(form, name, "common");
            fdCommon.put("on", "开");
            fdCommon.put("off", "关");
            // An empty stored or default value shows as "off".
            if (Utils.isEmpty(value)) {
                value = "off";
            }
            form.current().setValue(fdCommon.getField(), value);
        }
        // readAll runs after the default is placed, so a submitted value replaces it.
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
    }

    /**
     * Lists enabled accounts other than the one in the allSet buffer and marks those whose
     * ProxyUsers_ includes that account. Each row links to modifyProxy with proxyTag "cancel" for
     * marked rows and "set" for the rest.
     */
    public IPage setPositionProxy() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSCMAccount", "帐号权限管理");
        header.setPageTitle("职务代理设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("职务代理设置");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // The account comes from the shared allSet buffer, which is why allSet's link carries
            // no code.
            String userCode = jspPage.getValue(buff, "userCode");
            section1.addLine(String.format("当前用户：%s，%s", userCode, UserList.getName(userCode)));
            header.addLeftMenu("TFrmSCMAccount.allSet?userCode=" + userCode, "帐号权限设置");

            ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this),
                    DataRow.of("Enabled_", true));
            // A failed user list call shows the message and returns the page without the grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // 当前用户不能成为自己的代理人
            if (ds.locate("Code_", userCode)) ds.delete();
            // first() restarts the scan after locate and delete moved the cursor.
            ds.first();
            while (ds.fetch()) {
                // ProxyUsers_ is a comma-terminated list; "1001,1002," splits into "1001" and
                // "1002", because split drops trailing empty strings.
                String[] proxyUsers = ds.getString("ProxyUsers_").split(",");
                for (String proxyUser : proxyUsers) {
                    if (proxyUser.equals(userCode)) {
                        ds.setValue("Selected", true);
                    }
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

            StringField line1 = new StringField(grid, "用户名称", "Name_", 4);
            line1.setAlign("center");
            StringField line2 = new StringField(grid, "所属部门", "DeptCode_", 4);
            StringField line3 = new StringField(grid, "联系电话", "Mobile_", 4);
            StringField line4 = new StringField(grid, "备注信息", "Remark_", 4);
            // The column displays a check mark when the row's Selected flag is set, rather than
            // the raw ProxyUsers_ text.
            BooleanField fdProxy = new BooleanField(grid, "职务代理", "ProxyUsers_", 4);
            fdProxy.createText((record, html) -> {
                if (record.getBoolean("Selected")) {
                    html.println("✔");
                }
            });
            OperaField opera = new OperaField(grid);
            // The label is set inside the URL builder, so it follows each row's Selected flag.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmSCMAccount.modifyProxy");
                if (record.getBoolean("Selected")) {
                    opera.setValue("取消").setShortName("");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("proxyTag", "cancel");
                } else {
                    opera.setValue("设置").setShortName("");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("proxyTag", "set");
                }
            });

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(line1).setTable(true);
                grid.addLine().addItem(line2, line3).setTable(true);
                grid.addLine().addItem(line4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Adds or removes the buffered account in the ProxyUsers_ list of the account given by code,
     * then returns to setPositionProxy with a message.
     */
    public IPage modifyProxy() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            // code and proxyTag come from setPositionProxy's link; userCode comes from the shared
            // buffer.
            String code = jspPage.getValue(buff, "code");
            String proxyTag = jspPage.getValue(buff, "proxyTag");
            String userCode = jspPage.getValue(buff, "userCode");

            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(userCode);
            if (userOpt.isEmpty()) {
                buff.setValue("msg", String.format("%s 用户代码不存在", userCode));
                return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
            }

            // A code missing from UserList starts from an empty list.
            String proxyUsers = UserList.build().get(code).map(UserInfoEntity::getProxyUsers_).orElse("");
            // Cancelling deletes "<userCode>," from the list, and setting appends it. For example,
            // "1001,1002," with 1002 cancelled becomes "1001,", and setting 1003 on "1001," gives
            // "1001,1003,".
            if ("cancel".equals(proxyTag)) {
                proxyUsers = proxyUsers.replaceAll(userCode + ",", "");
            } else {
                proxyUsers += userCode + ",";
            }

            // The updated list is stored on the code account's record.
            ServiceSign svr2 = AdminServices.TAppUserInfo.updateProxy.callRemote(new CenterToken(this),
                    DataRow.of("UserCode_", code,
                            "ProxyUsers_", proxyUsers));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
            }
            buff.setValue("msg", "cancel".equals(proxyTag) ? String.format("您已取消%s为您的职务代理人", code) : String.format("您已设置%s为您的职务代理人", code));
        }
        return new RedirectPage(this, "TFrmSCMAccount.setPositionProxy");
    }

    /**
     * Queues the list export through ExportExcelQueue, passing the CSP original ordinal in the
     * head.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmSCMAccount", "TFrmSCMAccount.export");
    }

    /**
     * Marks the account in code as resigned, updates its department position status, and returns
     * to modifyData with the outcome.
     */
    public IPage resign() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSCMAccount.allSet")) {
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            }

            // The success text is replaced by a failure message if either service fails.
            String msg = String.format("帐户 %s 已离职并停用", code);
            ServiceSign svr = AdminServices.TAppUserInfo.resign.callRemote(new CenterToken(this), DataRow.of("UserCode_", code));
            if (svr.isFail()) {
                msg = svr.message();
            }

            //岗位状态更新
            ServiceSign svr2 = AdminServices.SvrWorkflow.updateDeptPosiStatus.callLocal(this, DataRow.of("user_code_", code));
            // The position update runs even when resign failed, and its failure message replaces
            // the earlier one.
            if (svr2.isFail()) {
                msg = svr2.message();
            }

            // modifyData reads this message from the allSet buffer.
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
    }

    /**
     * Unlocks the account in code after checking only the update permission, then returns to
     * modifyData with the result.
     */
    public IPage unlock() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSCMAccount.allSet")) {
            if (!SecurityPolice.check(this, "base.account.manage", "update")) {
                buff.setValue("msg", "您没有此权限，请与管理员联系！");
                return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
            }

            // A failed unlock replaces this text with the service message.
            String msg = String.format("帐号 %s 已解锁", code);
            ServiceSign svr = AdminServices.TAppUserInfo.unlock.callRemote(new CenterToken(this), DataRow.of("UserCode_", code));
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }

            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmSCMAccount.modifyData?code=" + code);
    }

    /**
     * Passes funcId to the parent's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
