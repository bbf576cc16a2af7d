/*
 * Runs test programs through a web form with four pages: a searchable program list, a program page
 * listing its test plans with start, stop and pass or exception actions, a page for one plan's run
 * history, and a page for a program's execution records. Each page loads its data from remote
 * AdminServices calls keyed by the program's test_no_, and most of them show the service message
 * and return early when a call fails. The updateExec, start and stop actions each call a service,
 * write a result message to the user buffer keyed "FrmTestProgramExec.modify", and redirect to
 * modify, which shows that message once and then clears it. Phone requests get stacked blocks or
 * line layouts, and other devices get full-width grids.
 */
package site.obvoro.admin.testplan.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.TestPlanExecEntity.TestPlanExecStatusEnum;
import site.obvoro.common.admin.entity.TestProgramExecEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance of the form on each lookup instead of sharing
 * a singleton.
 */
@Component
@Webform(module = "Task", name = "测试方案执行", group = MenuGroupEnum.日常操作)
@Description("测试方案执行")
@Permission("issue.ticket.manage")
@Scope("prototype")
public class FrmTestProgramExec extends CustomForm {

    /**
     * Default entry point. It reads the search fields, passes them to SvrTestProgramBase.search,
     * and renders one row per program with a run-count link to total and a content link to modify.
     * Before returning it shows, and then clears, any message waiting in this form's own buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar(this);

        // 工具帮助
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("合格率统计数据为近三天测试数据");

        // This buffer is keyed by the bare class name, so it is separate from the ".modify" and
        // ".total" buffers that the other pages use.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgramExec.class.getSimpleName());

        try {
            VuiForm search = new VuiForm(page.getContent());
            DataRow headIn = new DataRow();
            search.buffer(buff).dataRow(headIn).strict(false);

            // 搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // Other devices get selectable field display and a separate "_pc" template id, so
            // loadConfig reads a different stored configuration for each device type.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault format = search.defaultStyle();

            search.addBlock(format.getSearchTextButton().field("SearchText_"));
            search.addBlock(format.getString("测试编号", "test_no_")).display(display);
            search.addBlock(format.getString("测试方案", "title_")).display(display);
            search.addBlock(format.getString("项目", "group_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row goes to the service as filled from the request. On failure the
            // service text becomes the page message and the page returns with no list.
            ServiceSign svr = AdminServices.SvrTestProgramBase.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();

            // 判断设备类型
            if (isPhone()) {
                VuiChunk list1 = new VuiChunk(page.getContent());
                list1.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault style = list1.defaultStyle();

                VuiBlock310101 b1 = new VuiBlock310101(list1);
                b1.slot0(style.getIt());
                b1.slot1(style.getRowString2("测试方案", "title_").hideTitle(true));
                // The lambda reads test_no_ from the data set's current record at the moment it
                // runs, not from a value captured when the block is built.
                b1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTestProgramExec.modify");
                    url.putParam("no", dataOut.getString("test_no_"));
                    return url.getUrl();
                }));
                VuiBlock3201 b2 = new VuiBlock3201(list1);
                b2.slot0(style.getString2("测试编号", "test_no_"));
                b2.slot1(style.getString2("项目", "group_"));
                b2.slot2(style.getString2("优先级", "level_"));
                VuiBlock3201 b3 = new VuiBlock3201(list1);
                b3.slot0(style.getString2("测试版本", "test_version_"));
                b3.slot1(style.getString2("测试次数", "total_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTestProgramExec.total");
                    url.putParam("no", dataOut.getString("test_no_"));
                    return url.getUrl();
                }));
                b3.slot2(style.getString2("合格率", "pass_rate_"));
                VuiBlock2201 b4 = new VuiBlock2201(list1);
                // new_status_ is held as a number and shown through the TestPlanExecStatusEnum
                // values list.
                b4.slot0(style.getNumber("测试结果", "new_status_").toList(TestPlanExecStatusEnum.values()));
                b4.slot1(style.getString2("测试人员", "test_name_"));
                b4.ratio(1, 2);
                VuiBlock1101 b5 = new VuiBlock1101(list1);
                b5.slot0(style.getRowString2("测试时间", "test_time_"));
                VuiBlock1101 b6 = new VuiBlock1101(list1);
                b6.slot0(style.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                ItField it = new ItField(grid);
                it.setWidth(3);

                new StringField(grid, "测试编号", "test_no_", 4);
                new StringField(grid, "测试方案", "title_", 15);
                new StringField(grid, "项目", "group_", 4);
                new StringField(grid, "优先级", "level_", 3);
                // The run count links to total for that row's program. Unlike the phone lambdas,
                // the grid hands the row record to the callback directly.
                new StringField(grid, "测试次数", "total_", 4).createUrl((record, url) -> {
                    url.setSite("FrmTestProgramExec.total");
                    url.putParam("no", record.getString("test_no_"));
                }).setAlign("center");
                new StringField(grid, "合格率", "pass_rate_", 4);
                new StringField(grid, "测试版本", "test_version_", 4);
                new RadioField(grid, "测试结果", "new_status_", 4).add(TestPlanExecStatusEnum.values());
                new StringField(grid, "备注", "remark_", 15);
                new DateTimeField(grid, "测试时间", "test_time_", 6);
                new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");

                // The content column opens modify for the row's program number.
                new OperaField(grid, "内容", 3).createUrl((record, url) -> {
                    url.setSite("FrmTestProgramExec.modify");
                    url.putParam("no", record.getString("test_no_"));
                });
            }

            // One-shot message: it is blanked in the buffer before display, so it appears only
            // once. Because this buffer's key has no ".modify" suffix, messages written by start,
            // stop and updateExec are not read here.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", "");
                page.setMessage(msg);
            }
            return page;
        } finally {
            // The finally block closes the buffer on every path, including the early return after
            // a failed service call.
            buff.close();
        }
    }

    /**
     * Program page. It shows the program header read-only, lists its in-use test plans, offers
     * per-plan pass or exception links while a plan is running, and adds a start or stop footer
     * button depending on whether any plan is running.
     */
    public IPage modify() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar(this);

        // 工具帮助
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("合格率统计数据为近三天测试数据");

        // 引入脚本文件
        page.addScriptFile("js/FrmTestProgram.js");
        page.getHeader().setPageTitle("内容");

        // getSimpleName() returns "FrmTestProgramExec", so this key equals the literal
        // "FrmTestProgramExec.modify" used by updateExec, start, stop and modifyPlan. That shared
        // key is how the action results reach this page.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgramExec.class.getSimpleName() + ".modify");

        try {
            String no = page.getValue(buff, "no");

            // The program header must load first, and the rest of the page is skipped if it fails.
            ServiceSign downloadSvr = AdminServices.SvrTestProgramBase.download.callRemote(new CenterToken(this), DataRow.of("test_no_", no));
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            }

            // 表头
            DataRow download = downloadSvr.dataOut().current();

            // 信息链接
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine(String.format("建档人员：%s", download.getString("create_user_name_")));
            help.addLine(String.format("建档时间：%s", download.getString("create_time_")));
            help.addLine(String.format("更新人员：%s", download.getString("update_user_name_")));
            help.addLine(String.format("更新时间：%s", download.getString("update_time_")));

            UISheetUrl sheetUrl = new UISheetUrl(toolBar);

            // This page's own URL is passed to total as returnUrl so its back link can return
            // here. total keeps it only if it matches total's allowed pattern.
            String selfUrl = new UrlRecord().setSite("FrmTestProgramExec.modify").putParam("no", no).getUrl();

            sheetUrl.addUrl().setSite("FrmTestProgramExec.total").putParam("no", no).putParam("returnUrl", selfUrl).setName("测试执行记录");

            UIFormVertical form = page.createForm();
            new StringField(form, "测试编号", "test_no_").setReadonly(true);
            new StringField(form, "测试方案", "title_").setReadonly(true);
            new StringField(form, "项目", "group_").setReadonly(true);
            new StringField(form, "优先级", "level_").setReadonly(true);
            new OptionField(form, "使用状态", "used_").copyValues(UsedEnum.values()).setReadonly(true);
            form.setRecord(download);

            // Only this program's plans whose used_ is in use are requested.
            ServiceSign svr = AdminServices.SvrTestPlanInfoBase.search.callRemote(new CenterToken(this), DataRow.of("test_no_", no, "used_", UsedEnum.使用中));
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "测试对象", "test_obj_", 10);
            AbstractField col2 = new StringField(grid, "测试序号", "test_it_", 4);
            AbstractField col3 = new StringField(grid, "测试计划", "title_", 15);
            AbstractField col4 = new StringField(grid, "测试次数", "total_", 4);
            AbstractField col5 = new StringField(grid, "合格率", "pass_rate_", 4);
            AbstractField col7 = new StringField(grid, "测试版本", "test_version_", 4);
            AbstractField col8 = new RadioField(grid, "测试结果", "new_status_", 4).add(TestPlanExecStatusEnum.values());
            AbstractField col9 = new StringField(grid, "备注", "remark_", 15);
            AbstractField col10 = new DateTimeField(grid, "测试时间", "test_time_", 6);
            AbstractField col11 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");

            // The operation cell has three cases. A plan not in use prints the name of its used_
            // value. An in-use plan whose cur_status_ is 测试中 gets pass and exception links. Any
            // other in-use plan prints nothing.
            AbstractField col12 = new OperaField(grid, "操作", 4).createText((record, html) -> {
                if (record.getEnum("used_", UsedEnum.class) != UsedEnum.使用中) {
                    html.print(record.getEnum("used_", UsedEnum.class).name());
                } else if (record.getEnum("cur_status_", TestPlanExecStatusEnum.class) == TestPlanExecStatusEnum.测试中) {
                    String testIt = record.getString("test_it_");
                    String currentIt = record.getString("cur_it_");

                    // Each link hands the page script's updateExec the program number, the plan's
                    // test_it_, the current run's cur_it_ and the target status as an ordinal
                    // number. The text values go through jsText before they are placed inside the
                    // quoted script strings.
                    html.print("<a href='javascript:updateExec(\"测试通过\",\"%s\",\"%s\",\"%s\",\"%s\")'>通过</a>", jsText(no), jsText(testIt), jsText(currentIt), TestPlanExecStatusEnum.通过.ordinal());
                    html.print("&nbsp;&nbsp;");
                    html.print("<a href='javascript:updateExec(\"发现异常\",\"%s\",\"%s\",\"%s\",\"%s\")'>异常</a>", jsText(no), jsText(testIt), jsText(currentIt), TestPlanExecStatusEnum.异常.ordinal());
                }
            });

            // The content column opens modifyPlan for one plan, identified by program number plus
            // test_it_.
            AbstractField col13 = new OperaField(grid, "内容", 3).createUrl((record, url) -> {
                url.setSite("FrmTestProgramExec.modifyPlan");
                url.putParam("no", record.getString("test_no_"));
                url.putParam("it", record.getString("test_it_"));
            }).setAlign("center");

            // 底部按钮
            if (form.current().getEnum("used_", UsedEnum.class) == UsedEnum.使用中) {
                // An empty plan list gives false here, which leads to the start button.
                boolean anyMatch = dataOut.records().stream()
                        .map(record -> record.getEnum("cur_status_", TestPlanExecStatusEnum.class))
                        .anyMatch(testStatus -> testStatus == TestPlanExecStatusEnum.测试中);
                if (anyMatch) {
                    // cur_it_ is read from the data set's current record.
                    String execIt = dataOut.getString("cur_it_");

                    page.getFooter().addButton("中断测试", String.format("javascript:stopExec('中断测试','%s','%s');", jsText(no), jsText(execIt)));
                } else {
                    // The configured test versions are joined with commas, for example "v1" and
                    // "v2" become "v1,v2". jsText then turns each comma into an escape, and the
                    // literal 'beta' is passed as the third script argument.
                    String version = String.join(",", TestProgramExecEntity.getTestVersion().values());
                    page.getFooter().addButton("开始测试", String.format("javascript:startExec('%s','%s','beta')", jsText(no), jsText(version)));
                }
            }

            // 设置手机端显示列
            if (isPhone()) {
                col1.setShortName("");
                col13.setShortName("");
                grid.addLine().addItem(it, col1, col13);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col4, col5, col8).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }

            // 判断是否有消息显示
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", "");

                page.setMessage(msg);
            }
            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Plan page. It shows one plan, selected by no and it, in a form, and lists that plan's
     * execution runs. Because it reads the same ".modify" buffer, a pending action message can be
     * shown and cleared here instead of on modify.
     */
    public IPage modifyPlan() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmTestProgram.js");
        page.addScriptCode(html -> html.println("widthStyle('title_');"));
        UIToolbar toolBar = page.getToolBar(this);

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgramExec.class.getSimpleName() + ".modify");

        try {
            String no = page.getValue(buff, "no");
            String it = page.getValue(buff, "it");

            // The left menu link returns to modify for the same program.
            page.getHeader().addLeftMenu(new UrlRecord().setSite("FrmTestProgramExec.modify").putParam("no", no).getUrl(), "测试方案");
            page.getHeader().setPageTitle("内容");

            // The plan is looked up by the pair test_no_ and test_it_, and the page stops if that
            // lookup fails.
            ServiceSign svr = AdminServices.SvrTestPlanInfoBase.download.callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_it_", it));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataRow download = svr.dataOut().current();

            UISheetHelp sheetHelp = toolBar.getSheetHelp();
            sheetHelp.addLine(String.format("建档人员：%s", download.getString("create_user_name_")));
            sheetHelp.addLine(String.format("建档时间：%s", download.getString("create_time_")));
            sheetHelp.addLine(String.format("更新人员：%s", download.getString("update_user_name_")));
            sheetHelp.addLine(String.format("更新时间：%s", download.getString("update_time_")));

            UIFormVertical form = page.createForm();
            form.setRecord(download);
            new StringField(form, "测试编号", "test_no_").setReadonly(true);
            new StringField(form, "测试序号", "test_it_").setReadonly(true);
            new StringField(form, "测试次数", "total_").setReadonly(true);
            new StringField(form, "测试对象", "test_obj_").setRequired(true).setShowStar(true);
            new OptionField(form, "使用状态", "used_").copyValues(UsedEnum.values()).setRequired(true).setShowStar(true);
            new StringField(form, "测试计划", "title_").setRequired(true).setShowStar(true);

            // The run list is fetched with the same program and plan pair.
            ServiceSign svr2 = AdminServices.SvrTestPlanExecBase.search.callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_it_", it));
            svr2.isFail(page::setMessage);
            DataSet planDataOut = svr2.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), planDataOut);

            ItField itField = new ItField(grid);

            AbstractField col1 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");
            AbstractField col2 = new StringField(grid, "执行序", "it_", 3);
            AbstractField col3 = new DateTimeField(grid, "开始时间", "start_time_", 6);
            AbstractField col4 = new DateTimeField(grid, "完成时间", "end_time_", 6);
            // The cell stays blank until end_time_ has a value. Otherwise it shows the seconds
            // from start_time_ to end_time_ via formatTime; for example a start of 10:00:00 and an
            // end of 10:01:30 give 90, shown as 1分30秒.
            AbstractField col5 = new StringField(grid, "耗时", "cost_time_", 4).createText((record, html) -> {
                if (record.hasValue("end_time_")) {
                    int second = record.getDatetime("end_time_").subtract(DateType.Second, record.getDatetime("start_time_"));

                    html.print(formatTime(second));
                }
            });
            AbstractField col6 = new RadioField(grid, "测试状态", "status_", 4).add(TestPlanExecStatusEnum.values());
            AbstractField col7 = new StringField(grid, "备注", "remark_", 20);

            // 设置手机端显示列
            if (isPhone()) {
                // Phone layout: the index and tester go first, then each remaining field or pair
                // of fields on its own table line.
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // 判断是否有消息显示
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", "");

                page.setMessage(msg);
            }
            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Execution record page for one program. It shows the program's number and title in a search
     * bar with a status filter, and lists the matching runs from SvrTestProgramExecBase.search.
     */
    public IPage total() {
        UICustomPage page = new UICustomPage(this);
        // returnUrl is kept only if it is a name made of letters, digits, underscores and dots,
        // optionally followed by a query of a limited character set. For example
        // "FrmTestProgramExec.modify?no=T01" passes, while anything containing ':' or '/' falls
        // back to the plain form name.
        String returnUrl = Optional.ofNullable(getRequest().getParameter("returnUrl"))
                .filter(item -> !Utils.isEmpty(item))
                .filter(item -> item.matches("[A-Za-z0-9_.]+(\\?[A-Za-z0-9_.=&%+-]*)?"))
                .orElse("FrmTestProgramExec");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTestProgramExec.class.getSimpleName() + ".total");

        try {
            String no = page.getValue(buff, "no");

            page.getHeader().addLeftMenu(returnUrl, "返回");
            page.getHeader().setPageTitle("测试执行记录");

            ServiceSign downloadSvr = AdminServices.SvrTestProgramBase.download.callRemote(new CenterToken(this), DataRow.of("test_no_", no));
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            }

            // The search bar is bound to this page's own ".total" buffer.
            UIFormHorizontal search = page.createSearch(buff);

            // The program number and title are copied from the download so the two read-only
            // fields show them.
            search.current().copyValues(downloadSvr.dataOut().current(), "test_no_", "title_");

            new StringField(search, "测试编号", "test_no_").setReadonly(true);
            new StringField(search, "测试方案", "title_").setReadonly(true);
            new CodeNameField(search, "测试人员", "create_user_").setDialog(DialogConfig.showUserDialog()).setReadonly(true);

            // An empty key labelled 全部 is placed ahead of the enum statuses.
            OptionField status = new OptionField(search, "测试状态", "status_").put("", "全部");
            status.copyValues(TestPlanExecStatusEnum.values());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // test_no_ is set again after readAll, so the query stays tied to the program this
            // page loaded whatever values the request carried.
            search.readAll();
            search.current().setValue("test_no_", no);

            // The whole search row, including the chosen status_, is sent as the filter.
            ServiceSign svr = AdminServices.SvrTestProgramExecBase.search.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField itField = new ItField(grid);

            AbstractField col1 = new StringField(grid, "测试人员", "test_name_", 4).setAlign("center");
            AbstractField col2 = new StringField(grid, "执行序", "it_", 3);
            AbstractField col3 = new DateTimeField(grid, "开始时间", "start_time_", 6);
            AbstractField col4 = new DateTimeField(grid, "完成时间", "end_time_", 6);
            // This cell uses the same rule as modifyPlan's cost column: blank without end_time_,
            // otherwise the elapsed seconds formatted by formatTime.
            AbstractField col5 = new StringField(grid, "耗时", "cost_time_", 4).createText((record, html) -> {
                if (record.hasValue("end_time_")) {
                    int second = record.getDatetime("end_time_").subtract(DateType.Second, record.getDatetime("start_time_"));

                    html.print(formatTime(second));
                }
            });
            AbstractField col6 = new RadioField(grid, "测试状态", "status_", 4).add(TestPlanExecStatusEnum.values());
            AbstractField col7 = new StringField(grid, "备注", "remark_", 20);

            // 设置手机端显示列
            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            return page;
        } finally {
            buff.close();
        }
    }

    /**
     * Keeps ASCII letters and digits and replaces every other character with a backslash, the
     * letter u and four lowercase hex digits of its code. For example "T-01" keeps T, 0 and 1 and
     * turns '-' (0x2d) into that escape with 002d. A null input becomes the four-letter text null
     * via String.valueOf.
     */
    static String jsText(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // The %04x format pads codes to four hex digits, so a space (0x20) becomes 0020.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Zero returns 0秒. Otherwise the result holds only the hour, minute and second parts that are
     * above zero: 3725 gives 1小时2分5秒 and 3600 gives 1小时. A negative input gives an empty string,
     * because none of its parts is above zero.
     */
    private static String formatTime(int seconds) {
        if (seconds == 0) {
            return "0秒";
        }

        // Integer division drops remainders. Taking % 60 on the full count yields the same seconds
        // as taking it on what is left after the hours.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;

        StringBuilder result = new StringBuilder();
        if (hours > 0) {
            result.append(hours).append("小时");
        }
        if (minutes > 0) {
            result.append(minutes).append("分");
        }
        if (remainingSeconds > 0) {
            result.append(remainingSeconds).append("秒");
        }
        return result.toString();
    }

    /**
     * 处理更新测试执行结果的请求。
     * 该方法通过HTTP请求参数获取必要的信息，调用相应的服务进行数据更新，
     * 并根据服务调用结果构造消息，最后重定向到指定的页面。
     *
     * @return 返回一个表示操作结果的IPage对象，通常用于页面重定向
     */
    public IPage updateExec() {
        // 从HTTP请求参数中获取必要的信息
        String no = getRequest().getParameter("no");
        // getParameter returns null for any parameter that is absent, and these values go into the
        // service row unchanged.
        String testIt = getRequest().getParameter("testIt");
        String it = getRequest().getParameter("it");
        String status = getRequest().getParameter("status");
        String remark = getRequest().getParameter("remark");

        // 调用远程服务以更新测试执行结果
        ServiceSign svr = AdminServices.SvrTestPlanExecBase.modify.callRemote(new CenterToken(this),
                DataRow.of("test_no_", no, "test_it_", testIt, "it_", it, "status_", status, "remark_", remark));

        // 使用内存缓冲区来处理服务调用结果的消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTestProgramExec.modify")) {
            // 根据服务调用结果构造消息
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                // The fixed success text is written only when the call succeeded. On failure the
                // service message written by the isFail callback stays in the buffer.
                buff.setValue("msg", "保存成功");
            }

            // 重定向到指定的页面，并传递必要的参数
            return new RedirectPage(this).setUrl("FrmTestProgramExec.modify").put("no", no);
        }

    }

    /**
     * Starts a new run of the program: it passes the chosen version to
     * SvrTestProgramExecBase.append, stores the outcome text for modify, and redirects there.
     */
    public IPage start() {
        String no = getRequest().getParameter("no");
        String version = getRequest().getParameter("version");

        ServiceSign appendSvr = AdminServices.SvrTestProgramExecBase.append.callRemote(new CenterToken(this), DataRow.of("test_no_", no, "test_version_", version));

        // The buffer is closed when the try block ends, before the redirect page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTestProgramExec.modify")) {
            if (!appendSvr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "开始测试");
            }
        }

        return new RedirectPage(this).setUrl("FrmTestProgramExec.modify").put("no", no);
    }

    /**
     * Interrupts run it of the program with the given remark through SvrTestProgramExecBase.stop,
     * then leaves the outcome text for modify and redirects there.
     */
    public IPage stop() {
        String no = getRequest().getParameter("no");
        String it = getRequest().getParameter("it");
        String remark = getRequest().getParameter("remark");

        ServiceSign svr = AdminServices.SvrTestProgramExecBase.stop.callRemote(new CenterToken(this), DataRow.of("test_no_", no, "it_", it, "remark_", remark));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTestProgramExec.modify")) {
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "已中断测试");
            }
        }

        return new RedirectPage(this).setUrl("FrmTestProgramExec.modify").put("no", no);
    }

    /**
     * Dispatch of funcCode is left entirely to the parent's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
