/*
 * Admin web form for keeping main platform accounts. execute lists accounts from a search form,
 * modify shows and saves one account, userList shows the sub-accounts of one account, and
 * resetPassword and unlock run a single action and redirect. Each action calls a SvrAccountManage
 * remote service with a CenterToken and either renders its dataOut or shows its failure message.
 * The actions pass state through per-user MemoryBuffer entries keyed by form name: resetPassword
 * writes "msg" into the "FrmAccountManage.modify" entry that modify reads and clears, and unlock
 * does the same with the "FrmAccountManage.userList" entry.
 */
package site.obvoro.admin.manage.forms;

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
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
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
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes Spring create a new form instance each time the bean is requested.
 */
@Webform(module = "admin", name = "平台用户管理", group = MenuGroupEnum.日常操作)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王伟", date = "2024-04-19")
public class FrmAccountManage extends CustomForm {

    /**
     * Builds the search form and reads its values, then sends a copy of them to the remote search.
     * It renders the result as cards on a phone and as a grid otherwise, and finally shows and
     * clears any pending "msg" left in this form's buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("系统主帐号维护");

        // The buffer key is per user and per form, and it stays open for the whole render so the
        // search form and the final "msg" check both use it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountManage")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // The login-mobile and enabled fields start as hidden by default. On a non-phone
            // client they switch to selectable display and a separate "_pc" template id, so the
            // two devices use different search templates.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString("登录手机", "LoginMobile_")).display(display);
            // These defaults (500 records, enabled only) are set before loadConfig and readAll
            // run, so any values those calls read take precedence.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getBoolean("启用否", "Enabled_")).display(display);
            search.dataRow().setValue("Enabled_", "1");


            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The service gets a copy, so clearing Enabled_ below does not change the value shown
            // in the search form. For example, a search on -1 still shows -1 while "" is sent.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // -1 时不按启用状态筛选
            if (headIn.getInt("Enabled_") == -1){
                headIn.setValue("Enabled_","");
            }

            // On failure the page returns with only the toolbar and search form, and the buffered
            // message is not checked.
            ServiceSign svr = AdminServices.SvrAccountManage.search.callRemote(new CenterToken(this), headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The phone lambdas below read AccountID_ and Num_ from dataOut's current record
            // instead of taking a record argument. Each link is therefore only right if dataOut is
            // positioned on the row being rendered when the lambda runs.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("用户姓名", "Name_"));
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAccountManage.modify");
                    url.putParam("userId", dataOut.getString("AccountID_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("国家代码", "CountryCode_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("登录手机", "LoginMobile_"));
                block3.slot1(chunkStyle.getString2("密保手机", "SecretMobile_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowBoolean("是否锁定", "Lock_").trueText("锁定").falseText(""));
                block4.slot1(chunkStyle.getRowBoolean("是否启用", "Enabled_").trueText("").falseText("停用"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString2("上次使用", "LastLoginUser_"));
                // The sub-account count is rendered as a link that opens userList for this account
                // in a new window.
                block5.slot1(chunkCommonStyle.getCustomRowString("子帐号数", "Num_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText(Utils.intToStr(dataOut.getDouble("Num_")));
                    url.setTarget("_blank");
                    url.setSite("FrmAccountManage.userList");
                    url.putParam("userId", dataOut.getString("AccountID_"));
                    return url.toString();
                }));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // The phone card's unlock link calls unlock straight away with the row's
                // AccountID_, with no confirmation step.
                block6.slot0(chunkCommonStyle.getCustomRowString("操作", "opera1", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText("解锁");
                    url.setSite("FrmAccountManage.unlock");
                    url.putParam("userId", dataOut.getString("AccountID_"));
                    return url.toString();
                }));
            } else {
                // The desktop grid's links get each row through the record parameter, so unlike
                // the phone cards they do not depend on dataOut's cursor.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "用户姓名", "Name_", 6);
                new StringField(grid, "国家代码", "CountryCode_", 3);
                new StringField(grid, "登录手机", "LoginMobile_", 6);
                new StringField(grid, "密保手机", "SecretMobile_", 6);
                BooleanField col5 = new BooleanField(grid, "是否锁定", "Lock_", 3);
                col5.setTrueText("锁定");
                col5.setFalseText("");
                col5.setAlign("center");
                BooleanField col6 = new BooleanField(grid, "是否启用", "Enabled_", 3);
                col6.setTrueText("");
                col6.setFalseText("停用");
                col6.setAlign("center");
                new StringField(grid, "上次使用", "LastLoginUser_", 4);
                DoubleField col10 = new DoubleField(grid, "子帐号数", "Num_", 3);
                col10.setAlign("center");
                col10.createUrl((record, url) -> {
                    url.setTarget("_blank");
                    url.setSite("FrmAccountManage.userList");
                    url.putParam("userId", record.getString("AccountID_"));
                });
                // Two operation columns are added: the first, labelled unlock, links to unlock,
                // and the second keeps the OperaField default text and links to modify.
                OperaField opera1 = new OperaField(grid);
                opera1.setValue("解锁");
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmAccountManage.unlock");
                    url.putParam("userId", record.getString("AccountID_"));
                });
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmAccountManage.modify");
                    url.putParam("userId", record.getString("AccountID_"));
                });
            }
            // The message is shown once and then blanked in the buffer, so reloading the list does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");

            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one main account by userId and shows it in a vertical form. Only email, enabled and
     * ERP code can be edited. When the request carries a non-empty opera parameter it also sends
     * the edited values to the remote modify.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改主帐号信息");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、不支持直接修改主帐号的手机号码");
        section1.addLine("2、要修改手机号码请去具体的子帐号修改");

        // This key is the one resetPassword writes "msg" into before it redirects here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountManage.modify")) {
            String userId = jspPage.getValue(buff, "userId");
            // If the download fails the page returns with only the help text, without the reset
            // link or the form.
            ServiceSign svr = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", userId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The reset link carries the same userId, so resetPassword can redirect back to this
            // account.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("恢复默认密码");
            url.setSite("FrmAccountManage.resetPassword");
            url.putParam("userId", userId);

            UIFormVertical form = jspPage.createForm();
            form.setId("form1");
            // The form is bound to the downloaded account's current row, so the read-only fields
            // show the values from the service.
            form.setRecord(dataOut.current());
            new StringField(form, "国家代码", "CountryCode_").setReadonly(true);
            new StringField(form, "登录手机", "LoginMobile_").setReadonly(true);
            new StringField(form, "密保手机", "SecretMobile_").setReadonly(true);
            new StringField(form, "最近使用", "LastLoginUser_").setReadonly(true);
            new StringField(form, "电子邮箱", "Email_");
            new StringField(form, "登录错误次数", "VerifyTimes_").setReadonly(true);
            new BooleanField(form, "启用", "Enabled_");
            StringField fdERP = new StringField(form, "ERP帐号", "ERPCode_");
            // The placeholder and the mark both describe the expected "book#account" shape. The
            // page itself does not check the value before sending it.
            fdERP.setPlaceholder("ERP帐套#ERP帐号");
            fdERP.setMark(new UIText()
                    .add("1、ERP帐号必须遵循以下格式：ERP帐套#ERP帐号")
                    .add("2、如不遵循，该ERP帐号不会有作用"));

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            form.readAll();
            String submit = getRequest().getParameter("opera");
            // A plain visit from a list link has no opera parameter, so the account is only
            // displayed. The saved values are read from the raw request parameters, not from the
            // form record.
            if (!Utils.isEmpty(submit)) {
                String email = getRequest().getParameter("Email_");
                String ERPCode = getRequest().getParameter("ERPCode_");
                String enabled = getRequest().getParameter("Enabled_");
                DataRow headIn = new DataRow();
                headIn.setValue("AccountID_", userId);
                headIn.setValue("Email_", email);
                headIn.setValue("ERPCode_", ERPCode);
                headIn.setValue("Enabled_", enabled);
                // On failure it returns at once, so any "msg" still in the buffer stays there for
                // a later visit.
                svr = AdminServices.SvrAccountManage.modify.callRemote(new CenterToken(this), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    // A non-empty buffered "msg" is applied after this, through the later
                    // setMessage call.
                    jspPage.setMessage("修改成功");
                }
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
     * Takes userId straight from the request and stores the result message in modify's buffer
     * entry. It then redirects to modify, which shows the message once and clears it.
     */
    public IPage resetPassword() {
        String userId = getRequest().getParameter("userId");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountManage.modify")) {
            ServiceSign svr = AdminServices.SvrAccountManage.resetPassword.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", userId));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The success text reports the initial password that the account now has.
                buff.setValue("msg", String.format("初始密码 %s", "123456"));
            }
        }

        // userId is URL-encoded as UTF-8 so characters such as & or spaces cannot break the query
        // string of the redirect.
        String url = "FrmAccountManage.modify?userId=" + Utils.encode(userId, StandardCharsets.UTF_8.name());
        return new RedirectPage(this, url);
    }

    /**
     * Shows the main account's login and secret mobiles as help lines, a search box on
     * SearchText_, and a grid of the sub-accounts returned by getUserList for that account.
     */
    public IPage userList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("子帐号列表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAccountManage.userList")) {
            // The account is downloaded first only to fill the two help lines. If that fails the
            // sub-account search is never run.
            String userId = jspPage.getValue(buff, "userId");
            ServiceSign svr = AdminServices.SvrAccountManage.download.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", userId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("登录手机：%s", dataOut.getString("LoginMobile_"));
            section.addLine("密保手机：%s", dataOut.getString("SecretMobile_"));

            // The search form is bound to this action's buffer and posts back to userList, so a
            // search keeps the same page.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAccountManage.userList");
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // AccountID_ is set after copyValues, so it replaces any AccountID_ that came from the
            // search row.
            headIn.setValue("AccountID_", userId);
            svr = AdminServices.SvrAccountManage.getUserList.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(svr.dataOut());

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "用户帐号", "Code_", 4);
            col1.setShortName("");
            // The account code links to the company account detail form in a new window, keyed by
            // the row's CorpNo_ and Code_.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmOurInfo.corpAccountDetail");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.putParam("userCode", record.getString("Code_"));
                url.setTarget("_blank");
            });
            StringField col2 = new StringField(grid, "企业全称", "CorpName", 6);
            StringField col3 = new StringField(grid, "用户名称", "Name_", 4);
            StringField col4 = new StringField(grid, "错误次数", "VerifyTimes_", 3);
            col4.setAlign("center");
            BooleanField col5 = new BooleanField(grid, "是否锁定", "Lock_", 3);
            col5.setTrueText("锁定");
            col5.setFalseText("");
            col5.setAlign("center");
            BooleanField col6 = new BooleanField(grid, "是否启用", "Enabled_", 3);
            col6.setTrueText("");
            col6.setFalseText("停用");
            col6.setAlign("center");
            OperaField opera = new OperaField(grid);
            opera.setValue("解锁");
            // Every row's unlock link carries the outer userId captured from this method, not a
            // value read from the row.
            opera.createUrl((record, url) -> {
                url.setSite("FrmAccountManage.unlock");
                url.putParam("userId", userId);
            });

            // On a phone the grid is regrouped into lines: sequence, account and unlock first,
            // then one table line each for the remaining columns and the lock/enabled pair.
            // Otherwise the default column layout is used.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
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
     * Uses the userList buffer entry, so whatever it stores in "msg" is shown by userList after
     * the redirect. An empty userId stores an error and redirects without calling the service. The
     * redirect URL has no userId, so userList gets it through getValue with that same buffer.
     */
    public IPage unlock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAccountManage.userList")) {
            UICustomPage jspPage = new UICustomPage(this);
            String userId = jspPage.getValue(buff, "userId");
            if (Utils.isEmpty(userId)) {
                buff.setValue("msg", "用户帐号不允许为空");
                return new RedirectPage(this, "FrmAccountManage.userList");
            }

            ServiceSign svr = AdminServices.SvrAccountManage.unlock.callRemote(new CenterToken(this),
                    DataRow.of("AccountID_", userId));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "已解锁");
            }
        }
        return new RedirectPage(this, "FrmAccountManage.userList");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatch of funcCode is passed unchanged to the base class's callDefault.
        return super.callDefault(funcCode);
    }
}
