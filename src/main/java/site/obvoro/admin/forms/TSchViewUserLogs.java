/*
 * Serves four pages over user logs, each built from a search form, a remote or local service call,
 * and a grid or card list of the returned records. execute is the desktop entry: it fills default
 * filters, merges the request into them, calls the remote log search and shows the rows with an
 * export link and links to the other two searches. execute_phone is a mobile variant that queries
 * only after a submit and only for the signed-in user. searchTBChangeLog lists changes made to
 * document fields through a local trade service, and searchMenuLogs lists timed menu executions
 * through a remote service. Each page keeps its form state in a per-user MemoryBuffer keyed by a
 * page name, and execute and execute_phone use the same key, so they share stored values.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.options.user.AllowViewAllUserLogs;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryType;

/**
 * @title 查看操作日志
 * @function 查询用户的操作日志
 * @level 等级代表的是日志被保存的月数
 */
@Webform(module = "my", name = "查看操作日志", group = MenuGroupEnum.管理报表)
@Permission("base.account.update")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-17")
public class TSchViewUserLogs extends CustomForm {

    /**
     * Defaults are written into the form row before loadConfig and readAll, so they are only
     * starting values for what is read afterwards. The row that results is sent unchanged as the
     * search head to the remote service. A failed call returns the page with the service message
     * and without the grid or toolbar links.
     */
    @Override
    public IPage execute() throws UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("查看操作日志");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询用户的操作日志");
            section.addLine("等级代表的是日志被保存的月数");
        }
        // The buffer is keyed by user code plus "TSchViewUserLogs", the same key execute_phone
        // uses. Being a try-with-resources, it is closed on the early return after a failed search
        // as well as on the normal path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchViewUserLogs")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 判断是否是从操作记录查看的
            String type = getRequest().getParameter("Type_");

            // 判断是否传入了用户帐号
            String userCode = getRequest().getParameter("userCode");

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchViewUserLogs");
            search.buffer(buff);
            // A fresh row per request means no filter carries over in the row itself; any
            // remembered value must come through the buffer or the request.
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            // One ordinal is passed to the level, type and account blocks so they share a display
            // mode, while the date range is pinned with fixed(search).
            int display = ViewDisplay.选择显示.ordinal();
            {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

                search.addBlock(style.getDateRange("日期", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd")
                                .patten("\\d{4}-\\d{2}-\\d{2}"))
                        .fixed(search);

                // 判断是否有传入type，有说明是从操作记录过来
                if (!Utils.isEmpty(type)) {
                    // A non-empty Type_ parameter marks a visit from an operation record, and the
                    // window then opens seven days before today. A plain visit shows only today,
                    // because DateFrom_ and DateTo_ are both set to the current date.
                    search.dataRow().setValue("DateFrom_", new FastDate().inc(Datetime.DateType.Day, -7));
                } else {
                    search.dataRow().setValue("DateFrom_", new FastDate());
                }
                search.dataRow().setValue("DateTo_", new FastDate());

                // The empty key means every level. Per the class note, a level is the number of
                // months a log is kept, so the choices are 1, 3, 12 and 36 months.
                search.addBlock(style.getString("日志等级", "Level_").toMap("", "所有等级")
                                .toMap("1", "1").toMap("3", "3").toMap("12", "12").toMap("36", "36"))
                        .display(display);

                // The type choices come from HistoryType for this form, so the value preset from
                // the Type_ parameter below should be one of those keys.
                search.addBlock(style.getString("日志类型", "Type_").toMap(HistoryType.getOptions(this))).display(display);


                // 判断是否有传入type，有说明是从操作记录过来,带参
                if (!Utils.isEmpty(type)) {
                    // Setting Type_ after the select is built makes the incoming type the initial
                    // selection, together with the seven-day window chosen above.
                    search.dataRow().setValue("Type_", type);
                }
                // 如果有权限则显示
                boolean showLogs = AllowViewAllUserLogs.isOn(this);
                // Only with the AllowViewAllUserLogs option on does the page add the account
                // picker and write AppUser_. Without it, this method puts no AppUser_ into the
                // search row.
                if (showLogs) {
                    // 显示操作帐号选择
                    search.addBlock(style.getCodeName("操作帐号", "AppUser_", DialogConfig.showUserDialog())
                                    .placeholder("请点击获取操作帐号"))
                            .display(display);

                    // 如果有传入userCode
                    search.dataRow().setValue("AppUser_", !Utils.isEmpty(userCode) ? userCode : getUserCode());
                    // Code and name are resolved from the same choice: a non-empty userCode
                    // parameter wins, otherwise the signed-in user, so the picker opens on a
                    // consistent pair.
                    search.dataRow().setValue("AppUser__name", UserList.getName(!Utils.isEmpty(userCode) ? userCode : getUserCode()));
                }

                // 限制初始的查询笔数
                search.dataRow().setValue("MaxRecord_", 500);
                // Config is loaded after all blocks and defaults exist, and readAll then reads the
                // request triggered by the submit/search pair.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
            }

            // 转发请求
            ServiceSign svr = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), search.dataRow());
            // On failure the page carries only the service message. The export and link sections
            // below are not added, so nothing points at a search that did not succeed.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 数据显示
            DataSet dataOut = svr.dataOut();
            // Columns show sequence, account code with its name, time, level and log text; the
            // numeric arguments are relative column widths.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            new UserField(grid, "帐号", "AppUser_", "AppName_");
            new StringField(grid, "时间", "AppDate_", 6).setAlign("center");
            new StringField(grid, "等级", "Level_", 3).setAlign("center");
            new StringField(grid, "内容", "Log_", 40);

            /**
             * 按钮区
             */
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            {
                // The export link carries this search's service id and export key, so
                // TSchViewUserLogs.export is told which completed search produced the grid.
                UrlRecord url = section.addUrl();
                url.setName("导出文件");
                url.setSite("TSchViewUserLogs.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            {
                // These toolbar links open the document-change and menu-execution searches. Each
                // of them keeps its own buffer key.
                UrlRecord url = section2.addUrl();
                url.setName("单据变更日志").setSite("TSchViewUserLogs.searchTBChangeLog");
                section2.addUrl().setName("菜单执行日志").setSite("TSchViewUserLogs.searchMenuLogs");
            }

            // An empty string from getValue means no message is stored. A stored message is shown
            // once and then blanked in the buffer, so it does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }


    /**
     * Queues an Excel export with the CSP ordinal of Original as the "original" head value, naming
     * the form and the export action path.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TSchViewUserLogs",
                        "TSchViewUserLogs.export");
    }


    /**
     * Keeps its dates under dateFrom/dateTo rather than the desktop field names, and maps them to
     * DateFrom_/DateTo_ only when building the service head. There is no level, type or account
     * filter, and AppUser_ is always the signed-in user.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("查看操作日志");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchViewUserLogs")) {

            // 默认查询时间
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            // A missing date comes back as an empty string. Today is then stored in the buffer, so
            // a later visit reuses it instead of recomputing it.
            if ("".equals(dateFrom)) {
                dateFrom = new FastDate().getDate();
                buff.setValue("dateFrom", dateFrom);
            }

            // 默认查询时间
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateTo)) {
                dateTo = new FastDate().getDate();
                buff.setValue("dateTo", dateTo);
            }

            String maxRecord = jspPage.getValue(buff, "MaxRecord_");
            // Unlike the dates, the default of 500 is not written back to the buffer; it is kept
            // only in this request's row.
            if ("".equals(maxRecord)) {
                maxRecord = String.valueOf(500);
            }

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchViewUserLogs");
            search.setId("form1");
            search.buffer(buff);
            search.strict(false);
            // The template id ends in "_execute_search", separate from the desktop
            // "_execute_search_pc".
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            DataRow row = new DataRow();
            row.setValue("dateFrom", dateFrom);
            row.setValue("dateTo", dateTo);
            row.setValue("MaxRecord_", maxRecord);

            search.dataRow(row);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            search.addBlock(style.getDateRange("日期", "dateFrom", "dateTo")).fixed(search);

            search.loadConfig(this);

            // Only "submit" is passed here, unlike the desktop submit/search pair.
            search.readAll(getRequest(), "submit");

            String submit = this.getRequest().getParameter("submit");
            // A first visit, with no submit parameter, returns just the form and makes no service
            // call.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The service expects the desktop field names, so the mobile keys are copied across.
            // For example, row dateFrom becomes DateFrom_, while SearchText_ and MaxRecord_ keep
            // their names.
            DataRow headIn = new DataRow();
            headIn.setValue("DateFrom_", row.getString("dateFrom"));
            headIn.setValue("DateTo_", row.getString("dateTo"));
            headIn.setValue("SearchText_", row.getString("SearchText_"));
            headIn.setValue("MaxRecord_", row.getString("MaxRecord_"));
            // The filter is pinned to the caller even when the account option would allow other
            // users on desktop.
            headIn.setValue("AppUser_", this.getUserCode());

            ServiceSign svr = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 数据显示
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            chunk.strict(false);
            SsrBlockStyleDefault style4 = chunk.defaultStyle();

            VuiBlock2101 block11 = new VuiBlock2101(chunk);
            block11.slot0(style4.getIt());
            block11.slot1(style4.getString2("帐号", "AppName_").hideTitle(true));

            VuiBlock1101 block2 = new VuiBlock1101(chunk);
            block2.slot0(style4.getRowString2("时间", "AppDate_"));

            VuiBlock1101 block3 = new VuiBlock1101(chunk);
            block3.slot0(style4.getRowString2("等级", "Level_"));

            VuiBlock1101 block4 = new VuiBlock1101(chunk);
            block4.slot0(style4.getRowString2("日志", "Log_"));

            return jspPage;
        }


    }

    /**
     * 单据变更日志
     *
     * @throws ServiceExecuteException
     */
    public IPage searchTBChangeLog() throws ServiceExecuteException {
        // Uses the older horizontal form components and calls the trade service locally with the
        // form row, not remotely with a CenterToken. Its buffer key is separate from the main
        // page, so its filters do not mix with those of execute.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchViewUserLogs", "查看操作日志");
        header.setPageTitle("查看单据变更日志");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询用户变更单据单价、数量、交期等栏位的日志记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchViewUserLogs.searchTBChangeLog")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchViewUserLogs.searchTBChangeLog");

            {// 起始日期
                DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Both dates default to today before readAll, so an unsubmitted first visit
                // searches only the current day.
                search.current().setValue(fdDateFrom.getField(), new FastDate());
            }
            {// 终止日期
                DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new FastDate());
            }
            {// 搜索关键字
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);
            }

            // 如果有权限则显示
            boolean showLogs = AllowViewAllUserLogs.isOn(this);
            // The picker stays null without permission and is referenced only inside the
            // permission branch.
            CodeNameField fdAppUser = null;
            if (showLogs) {
                // 显示操作帐号选择
                fdAppUser = new CodeNameField(search, "操作帐号", "AppUser_");
                fdAppUser.setNameField("AppName_");
                fdAppUser.setPlaceholder("请点击获取操作帐号");
                fdAppUser.setDialog(DialogConfig.showUserDialog());

                // 默认为当前用户
                search.current().setValue(fdAppUser.getField(), getUserCode());
                search.current().setValue(fdAppUser.getNameField(), UserList.getName(getUserCode()));
            }
            {// 限制初始的查询笔数
                StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                search.current().setValue(fdMaxRecord.getField(), 500);
            }
            // 查询按纽
            ButtonField button0 = new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll fills search.current(), which is then passed directly as the service head.
            search.readAll();

            //查询记录
            ServiceSign svr = TradeServices.SvrTBChangeLog.SearchTBChangeLog.callLocal(this, search.current());

            // A failed call returns the page with only its message; no grid is built or
            // registered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 数据显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // Desktop shows the columns in creation order, so content (Log_) comes before the old
            // and new values. The document number column links through TBNo_ and It_.
            AbstractField col1 = new UserField(grid, "帐号", "AppUser_", "AppName_");
            AbstractField col2 = new StringField(grid, "时间", "AppDate_", 6);
            col2.setAlign("center").setShortName("");
            AbstractField col3 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
            AbstractField col5 = new StringField(grid, "变更栏位", "FieldName_", 4);
            AbstractField col8 = new StringField(grid, "变更内容", "Log_", 12);
            AbstractField col6 = new StringField(grid, "原值", "OldValue_", 5);
            AbstractField col7 = new StringField(grid, "新值", "NewValue_", 5);


            // On phone the columns are regrouped into four lines: sequence with account and time,
            // then document number with field, then old with new value, then the change content.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8);
            }

            // The grid is added under the "grid" key after its layout is complete.
            jspPage.add("grid", grid);

        }
        return jspPage;
    }

    /**
     * 菜单性能监听
     */
    public IPage searchMenuLogs() {
        // The search row and buffer use UserCode_, while the prefill is read from the buffer key
        // "userCode". The date range defaults to the seven days before today through today.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("用户执行菜单日志");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("默认查询最近7天用户执行菜单的日志明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchViewUserLogs.searchMenuLogs")) {
            // "userCode" is a different buffer key from the UserCode_ field. Its value is copied
            // into both the row and the buffer under UserCode_ before readAll.
            String userCode = page.getValue(buff, "userCode");
            // 查询表单
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TSchViewUserLogs.searchMenuLogs");

            {// 用户查询
                // The braces scope each field, which lets the name fdSearchText be reused below
                // for the keyword field.
                StringField fdSearchText = new StringField(search, "用户查询", "UserCode_");
                search.current().setValue(fdSearchText.getField(), userCode);
                search.getBuffer().setValue(fdSearchText.getField(), userCode);
            }
            {// 起始日期
                DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            }
            {// 终止日期
                DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new FastDate());
            }
            {// 搜索关键字
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);
            }
            // 查询按纽
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The whole merged row, with user, date range and keyword, goes to the remote detail
            // search.
            ServiceSign svr2 = AdminServices.SvrUserLogs.searchUserMenuLogsDetail.callRemote(new CenterToken(this), search.current());
            // setMessage returns the page, so a failed search ends here with only the message
            // shown.
            if (svr2.isFail()) return page.setMessage(svr2.dataOut().message());

            DataSet dataOut = svr2.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);
            // Execution time is rendered as a datetime, and times_ holds the duration in
            // milliseconds, per its title.
            DateTimeField col1 = new DateTimeField(grid, "执行时间", "exec_date_", 6);
            StringField col2 = new StringField(grid, "执行人", "exec_name_", 4);
            col2.setShortName("").setAlign("center");

            StringField col3 = new StringField(grid, "执行记录", "log_", 8);
            col3.setAlign("left");
            DoubleField col4 = new DoubleField(grid, "执行时长(ms)", "times_");

            // On phone, sequence and executor share the first line, time and duration form a table
            // line, and the log text gets a line of its own.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col3);
            }
        }
        return page;
    }

    /**
     * Passes funcId to the base class's callDefault and returns its string result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
