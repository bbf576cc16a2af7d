/*
 * Builds task efficiency report pages that show statistics by department and by staff member,
 * fetched from remote admin services and shown as data grids. execute shows a department-tab and
 * date filter, calls the efficiency panel service, and links each department row to
 * showDetailByStaff. showDetailByStaff checks the department code, name and dates passed in the
 * link and calls the detail service. getCountByDept and getCountByStaff are separate search pages
 * that call their own counting services; the department page also appends a totals row and
 * computes a launch-progress percentage. Each of the four page methods opens a per-user
 * MemoryBuffer keyed by its own name and closes it before returning.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance of this form on each lookup instead of
 * sharing one singleton.
 */
@Permission("users")
@Webform(module = "Task", name = "部门效率统计", group = MenuGroupEnum.管理报表)
@Description("部门效率统计")
@Component
@Scope("prototype")
public class FrmDevelopEfficiency extends CustomForm {

    /**
     * Default page: builds the toolbar links, a filter form with department tabs and a date range,
     * then asks SvrIssueDevelopEfficiencyPanel for per-department figures and renders one grid row
     * per department.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setSite("FrmDevelopEfficiency.getCountByDept").setName("按部门统计");
        section1.addUrl().setSite("FrmDevelopEfficiency.getCountByStaff").setName("按人员统计");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmAchievements").setName("部门效率统计看板");
        // 获取部门清单
        DataSet deptSet = PdmServices.TAppDept.Download.callLocal(this, DataRow.of("DeptLevel_",  "8", "Disable_", false)).dataOut();
        // 读取用户缓存
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmDevelopEfficiency.class.getSimpleName());
        // The try/finally makes sure the buffer opened above is closed on every exit, including
        // the early return on service failure.
        try {
            DataRow dataRow = new DataRow();
            // The default range is today minus six days through today, so seven calendar days
            // inclusive; if today is the 10th, start_date_ is the 4th and end_date_ is the 10th.
            // Values read from the request later can replace these.
            dataRow.setValue("start_date_", new FastDate().inc(Datetime.DateType.Day, -6)).setValue("end_date_", new FastDate());

            // 形成查询条件
            VuiForm form = new VuiForm(jspPage.getContent());
            form.strict(false); // 非严模式
            form.buffer(buff); // 设置缓存实例
            form.dataRow(dataRow); // 设置数据绑定实例
            // The template id becomes "FrmDevelopEfficiency_form", so the form's saved
            // configuration is tied to this class name.
            form.templateId(String.join("_", FrmDevelopEfficiency.class.getSimpleName(), "form"));
            SsrFormStyleDefault formStyleDefault = form.defaultStyle();
            // The department tabs are added only when the department download returned at least
            // one row; with no departments the form has just the two date fields.
            if (!deptSet.eof()) {
                // LinkedHashMap keeps insertion order, so the empty-code entry stays first and
                // departments follow in the order the service returned them; a repeated Code_
                // overwrites the earlier name but keeps its position.
                Map<String, String> deptMap = new LinkedHashMap<>();
                // An empty code labelled as all is the first tab, so the form can send an empty
                // dept_code_.
                deptMap.put("", "全部");
                while (deptSet.fetch()) {
                    deptMap.put(deptSet.getString("Code_"), deptSet.getString("Name_"));
                }
                form.addBlock(new SsrFormStyleExtends().getTabs("dept_code_")).toMap(deptMap);
            }
            form.addBlock(formStyleDefault.getDate("开始时间", "start_date_"));
            form.addBlock(formStyleDefault.getDate("结束时间", "end_date_"));
            // Configuration is loaded before readAll so that the request values are read against
            // the configured blocks.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // 收集检索内容
            form.dataRow().setValue("dept_code_", Utils.isEmpty(jspPage.getValue(buff, "dept_code_")) ? "" : jspPage.getValue(buff, "dept_code_"));
            // The same DataRow bound to the form at setup is sent, so the service receives the
            // dates as read from the request.
            ServiceSign svr = AdminServices.SvrIssueDevelopEfficiencyPanel.execute.callRemote(new CenterToken(this), dataRow);
            // On failure the service message is placed on the page and the page is returned with
            // no grid.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 获取需求状态汉化
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // 构建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门名称", "dept_name_", 4);
            // An empty short name keeps this column's caption out of the compact layout.
            col1.setShortName("");
            StringField col2 = new StringField(grid, "部门代码", "dept_code_", 4);
            DoubleField col3 = new DoubleField(grid, "部门人数", "dept_num_", 4);
            DoubleField col5 = new DoubleField(grid, "任务总数", "week_sum_", 4);
            // The caption is looked up in the status-name map using the decimal string of the 已上线
            // enum ordinal and gets 数 appended; if the map has no such key, String.format renders
            // the missing value as "null".
            DoubleField col14 = new DoubleField(grid, String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_sum_", 4);
            DoubleField col4 = new DoubleField(grid, "未上线数", "unfinished_sum_", 4);
            DoubleField col6 = new DoubleField(grid, "任务最多数", "week_max_", 4);
            StringField col7 = new StringField(grid, "任务最多员工", "week_max_name_", 4);
            DoubleField col8 = new DoubleField(grid, "任务最少数", "week_min_", 4);
            StringField col9 = new StringField(grid, "任务最少员工", "week_min_name_", 4);
            DoubleField col11 = new DoubleField(grid, "完成最少数", "finish_min_", 4);
            StringField col12 = new StringField(grid, "完成最少员工", "finish_min_name_", 4);
            DoubleField col13 = new DoubleField(grid, "总超时数", "time_out_sum_", 4);
            // Each row gets a 内容 link that drills into that department's per-staff figures.
            OperaField opera = new OperaField(grid);
            opera.setValue("内容");
            opera.setShortName("");
            // Department code and name come from the grid row, while both dates come from the
            // shared filter row, so every link carries the same date range that produced this
            // grid.
            opera.createUrl((record, url) -> {
                url.setSite("FrmDevelopEfficiency.showDetailByStaff").putParam("deptCode", record.getString("dept_code_")) // 部门编码
                        .putParam("deptName", record.getString("dept_name_")) // 部门名称
                        .putParam("startDate", dataRow.getString("start_date_")) // 开始日期
                        .putParam("endDate", dataRow.getString("end_date_")).setTarget("_blank");
            });

            // Only on phones are the columns grouped into explicit lines: the first line holds the
            // index, department name and link, and the rest pair related counts in table form.
            if (isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
            }
            return jspPage;

        } finally {
            buff.close();
        }
    }

    /**
     * Drill-down page reached from the links in execute: it needs deptCode, deptName, startDate
     * and endDate, then lists per-staff figures from SvrIssueDevelopEfficiencyDetail for that
     * department and period, optionally filtered by one staff member.
     */
    public IPage showDetailByStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("按个人展开");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("FrmDevelopEfficiency").setName("部门效率管理");

        // The buffer key adds ".showDetailByStaff", so values saved here stay apart from the main
        // page's buffer.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmDevelopEfficiency.class.getSimpleName() + ".showDetailByStaff");
        try {
            // 获取查询条件
            String deptCode = jspPage.getValue(buff, "deptCode");
            String deptName = jspPage.getValue(buff, "deptName");
            String startDate = jspPage.getValue(buff, "startDate");
            String endDate = jspPage.getValue(buff, "endDate");
            // The four checks run in order and the first empty value ends the request with its own
            // message, before any search form or service call.
            if (Utils.isEmpty(deptCode)) {
                return jspPage.setMessage("部门编号不能为空");
            }
            if (Utils.isEmpty(deptName)) {
                return jspPage.setMessage("部门名称不能为空");
            }
            if (Utils.isEmpty(startDate)) {
                return jspPage.setMessage("开始日期不能为空");
            }
            if (Utils.isEmpty(endDate)) {
                return jspPage.setMessage("结束日期不能为空");
            }

            // 按人员组织
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form posts back to this same method, so a staff filter is applied by
            // reloading this page.
            search.setAction("FrmDevelopEfficiency.showDetailByStaff");

            CodeNameField fdStaffCode = new CodeNameField(search, "员工姓名", "usercode_");
            fdStaffCode.setPlaceholder("请点击获取员工");
            fdStaffCode.setDialog(DialogConfig.showUserDialog());
            // Read-only means a staff member can only be chosen through the user dialog, not
            // typed.
            fdStaffCode.setReadonly(true);

            AbstractField fdDeptName = new StringField(search, "部门名称", "DeptCode__name");
            fdDeptName.setReadonly(true);
            // The department name field is only for display; the department that is queried comes
            // from deptCode.
            search.current().setValue(fdDeptName.getField(), deptName);

            StringField fdStratDate = new StringField(search, "开始时间", "start_date_");
            fdStratDate.setReadonly(true);
            StringField fdEndDate = new StringField(search, "结束时间", "end_date_");
            fdEndDate.setReadonly(true);

            search.current().setValue(fdStratDate.getField(), startDate);
            search.current().setValue(fdEndDate.getField(), endDate);
            // DeptCode_ and get_staff_ are put on the search row without a visible field, next to
            // the seeded display values.
            search.current().setValue("DeptCode_", deptCode);
            search.current().setValue("get_staff_", true);


            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults above are seeded into the search row.
            search.readAll();

            DataRow headIn = new DataRow();
            // The user code comes from the search row and is empty when no staff member was
            // picked.
            headIn.setValue("user_code_", search.current().getString("usercode_"));
            headIn.setValue("dept_code_", deptCode);
            headIn.setValue("start_date_", startDate);
            headIn.setValue("end_date_", endDate);
            ServiceSign svr = AdminServices.SvrIssueDevelopEfficiencyDetail.execute.callRemote(new CenterToken(this), headIn);
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // An empty result ends with a notice instead of an empty grid.
            if (dataOut.eof()) {
                jspPage.setMessage("未查询到相关信息。");
                return jspPage;
            }

            // 构建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A page size of 1000 shows a department's whole staff list on one page in most cases.
            grid.getPages().setPageSize(1000);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "员工姓名", "username_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "员工代码", "usercode_", 4);
            DoubleField col4 = new DoubleField(grid, "任务总数", "week_sum_", 4);
            // 获取需求状态汉化
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // Same status-name caption lookup as the main page, here labelling finish_sum_.
            DoubleField col7 = new DoubleField(grid, String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_sum_", 4);
            DoubleField col3 = new DoubleField(grid, "未上线数", "unfinished_sum_", 4);
            DoubleField col6 = new DoubleField(grid, "总超时数", "time_out_sum_", 4);

            // The displayed department name is replaced with dept_name_ from dataOut's current
            // record, so the header shows the service's name rather than the one passed in the
            // link.
            search.current().setValue(fdDeptName.getField(), dataOut.getString("dept_name_"));

            // On phones each staff member takes one title line followed by table lines that pair
            // the counts.
            if (isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col3).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            return jspPage;

        } finally {
            buff.close();
        }
    }

    /**
     * Department summary page: takes department, date range and an include flag from a buffered
     * search form, calls SvrDevelopEfficiency.getCountByDept with the whole search row, appends a
     * totals row, and shows one count column per status plus totals and launch progress.
     */
    public IPage getCountByDept() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("按部门统计");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("只统计在职员工的相关部门数据。");
        section.addLine("开始时间和截止时间是按照任务的提报时间查询的");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmDevelopEfficiency.getCountByStaff").setName("按人员统计");

        // try-with-resources closes the buffer whichever way the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmDevelopEfficiency.getCountByDept")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            CodeNameField fdDept = new CodeNameField(search, "所属部门", "dept_code_");
            fdDept.setReadonly(true);
            fdDept.setPlaceholder("请点击选择获取部门");
            fdDept.setDialog("showDepartmentDialog");
            DateField fdStartDate = new DateField(search, "开始日期", "start_date_");
            search.current().setValue(fdStartDate.getField(), new FastDate().toMonthBof());// 默认本月第一天
            DateField fdEndDate = new DateField(search, "截止日期", "end_date_");
            search.current().setValue(fdEndDate.getField(), new FastDate().toMonthEof());// 默认本月最后一天
            // The 含C级 checkbox is stored in include_ and sent to the service with the rest of the
            // search row.
            new BooleanField(search, "含C级", "include_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The whole search row is sent as the request, so the field names above are the
            // parameter names the service sees.
            ServiceSign svr = AdminServices.SvrDevelopEfficiency.getCountByDept.callRemote(new CenterToken(this),
                    search.current());
            // On failure the message is read from the service's dataOut.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 添加合计行
            DataSet dataOut = svr.dataOut();
            // The summed fields must match the column fields below: task_total_, not_online_ and
            // one task_<ordinal> field for each status enum value.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("task_total_", "not_online_"); // 小计
            // 各级任务总计
            for (IssueApplyTotalEntity.ApplyStatusEnum item : IssueApplyTotalEntity.ApplyStatusEnum.values()) {
                // This loop covers every enum value, so a newly added status is summed even if no
                // column shows it yet.
                sumRecord.addField(String.format("task_%d", item.ordinal()));
            }
            sumRecord.run(true);
            // dept_name_ is written to dataOut's current record, which labels the totals row
            // produced by the SumRecord run as （合计）.
            dataOut.setValue("dept_name_", "（合计）");

            // 获取需求状态汉化
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // 构建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A page size of 1000 keeps the departments and the totals row together on one page in
            // most cases.
            grid.getPages().setPageSize(1000);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门", "dept_name_", 4);
            col1.setShortName("");
            col1.setAlign("center");
            // Each status column reads task_<ordinal> for its enum value and takes its caption
            // from the status-name map under that ordinal, followed by 数.
            AbstractField col2 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.待处理.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.待处理.ordinal()), 3)
                    .setAlign("center");

            AbstractField col3 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已审核.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已审核.ordinal()), 3)
                    .setAlign("center");

            AbstractField col4 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已复核.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已复核.ordinal()), 3)
                    .setAlign("center");

            AbstractField col5 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已处理.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已处理.ordinal()), 3)
                    .setAlign("center");

            AbstractField col6 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已测试.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已测试.ordinal()), 3)
                    .setAlign("center");

            AbstractField col7 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()), 3)
                    .setAlign("center");

            AbstractField col8 = new StringField(grid,
                    String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已关闭.ordinal()))),
                    String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已关闭.ordinal()), 3)
                    .setAlign("center");

            AbstractField col9 = new StringField(grid, "总任务数", "task_total_", 3).setAlign("center");
            AbstractField col10 = new StringField(grid, "未上线数", "not_online_", 3).setAlign("center");
            AbstractField col11 = new StringField(grid, "上线进度", "launch_progress_", 3).setAlign("center");
            // Progress counts both 已上线 and 已关闭 as finished and divides by task_total_, rounded to
            // a whole percent; for example 3 online plus 1 closed out of 8 tasks shows 50%. A
            // total of zero or less shows 0% and avoids dividing by zero, and the totals row gets
            // an overall figure from its summed fields.
            col11.createText((record, html) -> {
                // 已上线与已关闭都算作完成
                double finishNum = record.getDouble(String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))
                        + record.getDouble(String.format("task_%d", IssueApplyTotalEntity.ApplyStatusEnum.已关闭.ordinal()));
                double taskTotal = record.getDouble("task_total_");
                // The doubled percent sign in the format prints a literal % after the number.
                html.println("%s%%", taskTotal <= 0 ? 0 : Utils.roundTo(finishNum / taskTotal * 100, 0));
            });

            // On phones the first line pairs department name with progress and the status counts
            // follow two per table line.
            if (isPhone()) {
                grid.addLine().addItem(it, col1, col11);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * Staff summary page: takes staff, date range and include flag from a buffered search form,
     * calls SvrDevelopEfficiency.getCountByStaff and lists department, assignee, total, finished
     * and unfinished counts per row, with no totals row.
     */
    public IPage getCountByStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("按人员统计");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("只统计在职员工的相关数据，部门信息以责任人的人事档案所属部门为主。");
        section.addLine("开始时间和截止时间是按照任务的提报时间查询的");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmDevelopEfficiency.getCountByDept").setName("按部门统计");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmDevelopEfficiency.getCountByStaff")) {

            UIFormHorizontal search = jspPage.createSearch(buff);

            CodeNameField fdSalesCode = new CodeNameField(search, "员工姓名", "usercode_");
            fdSalesCode.setPlaceholder("请点击获取员工姓名");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            fdSalesCode.setReadonly(true);
            DateField fdStartDate = new DateField(search, "开始日期", "start_date_");
            // Both dates default to the current month's bounds, the same defaults as the
            // department page.
            search.current().setValue(fdStartDate.getField(), new FastDate().toMonthBof());// 默认本月第一天
            DateField fdEndDate = new DateField(search, "截止日期", "end_date_");
            search.current().setValue(fdEndDate.getField(), new FastDate().toMonthEof());// 默认本月最后一天
            new BooleanField(search, "含C级", "include_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // As on the department page, the search row itself is the service request.
            ServiceSign svr = AdminServices.SvrDevelopEfficiency.getCountByStaff.callRemote(new CenterToken(this),
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 获取需求状态汉化
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

            // 构建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门", "dept_name_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "责任人", "assignee__name", 4);
            DoubleField col3 = new DoubleField(grid, "总任务数", "task_total_", 4);
            // The caption uses the status name of 已上线, but the value comes from task_done_, not
            // from a task_<ordinal> field.
            DoubleField col4 = new DoubleField(grid, String.format("%s数", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "task_done_", 4);
            DoubleField col5 = new DoubleField(grid, "未上线数", "task_undone_", 4);

            // On phones department is the title line and the four figures follow in two table
            // lines.
            if (isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * Every funcId is handed unchanged to the inherited default dispatch; no function id gets
     * special handling here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
