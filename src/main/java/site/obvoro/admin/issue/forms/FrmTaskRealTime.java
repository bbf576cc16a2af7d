/*
 * Builds two report pages on task progress, both filled from remote SvrTaskRealTime services
 * called with a CenterToken. The default page first fetches counts of A-level tasks for the
 * toolbar. It then reads department and person filters into a row, sends that row to the search
 * service and lists the returned tasks in a grid. The daily progress page is linked from the
 * default page's toolbar. It reads a date range, department and executor, and adds one grid column
 * per day in that range. Each page keeps its filter values in its own per-user memory buffer,
 * which is closed before the page is returned.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WeekDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance each time the form is requested, so state
 * held by one request's form is not seen by another.
 */
@Webform(module = "Task", name = "任务实时进度", group = MenuGroupEnum.日常操作)
@Description("任务实时进度")
@Permission("issue.task.manage")
@Component
@Scope("prototype")
public class FrmTaskRealTime extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("任务实时进度");

        // The buffer is keyed by the user code and the simple class name, so each user gets
        // separate saved filters for this page; the finally block closes it on every exit,
        // including the early returns after a failed service call.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName());
        try {
            // The count service runs first; if it fails, its message is put on the page and the
            // page is returned with no search form or grid.
            ServiceSign callRemote = AdminServices.SvrTaskRealTime.searchCount.callRemote(new CenterToken(this));
            if (callRemote.isFail(page::setMessage)) {
                return page;
            }
            // Only departments with level 8 that are not disabled are offered as tabs.
            DataSet dsTAppDept = PdmServices.TAppDept.Download.callLocal(this,
                    DataRow.of("DeptLevel_", "8", "Disable_", false)).dataOut();
            // 显示A级任务数量
            DataRow countHead = callRemote.dataOut().head();
            UIToolbar toolBar = page.getToolBar();
            UISheetHelp sheet = new UISheetHelp(toolBar);
            // Both counts come from the head row of the count service's output, under the fields
            // total and handle.
            sheet.addLine("已复核的A级任务数：%s", countHead.getInt("total"));
            sheet.addLine("正在处理的A级任务数：%s", countHead.getInt("handle"));
            UISheetUrl section = new UISheetUrl(toolBar);
            // This site name targets the searchDailyProgress method below, which is how the daily
            // report is reached from this page.
            section.addUrl().setName("每日进度统计").setSite("FrmTaskRealTime.searchDailyProgress");
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmTaskRealTime");
            search.buffer(buff);
            DataRow searchParam = new DataRow();
            search.dataRow(searchParam);
            // 构建表单
            search.templateId(String.join("_", this.getClass().getSimpleName(), "execute_search"));
            SsrFormStyleDefault formStyleDefault = search.defaultStyle();

            // Department tabs are added only when at least one department came back. The
            // LinkedHashMap keeps insertion order, so the 全部 tab with its empty code comes first,
            // followed by departments in the order the download returned them.
            if (!dsTAppDept.eof()) {
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (dsTAppDept.fetch()) {
                    deptMap.put(dsTAppDept.getString("Code_"), dsTAppDept.getString("Name_"));
                }
                search.addBlock(new SsrFormStyleExtends().getTabs("dept_")).toMap(deptMap);
            }

            search.addBlock(formStyleDefault.getCodeName("人员", "workname_", DialogConfig.showDeveloperDialog()));
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // After the request is read, dept_ is overwritten with the value page.getValue gives
            // for this buffer. An empty value becomes an empty string, the key of the 全部 tab.
            search.dataRow().setValue("dept_",
                    Utils.isEmpty(page.getValue(buff, "dept_")) ? "" : page.getValue(buff, "dept_"));
            // searchParam is the same row that was handed to the form earlier, so the filters read
            // into the form are what the search service receives.
            ServiceSign listSvr = AdminServices.SvrTaskRealTime.search.callRemote(new CenterToken(this), searchParam);
            if (listSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet searchData = listSvr.dataOut();
            DataGrid grid = new DataGrid(new UIForm(page.getContent())).setDataSet(searchData);
            // Up to 500 task rows are shown per grid page.
            grid.getPages().setPageSize(500);
            ItField it = new ItField(grid);
            it.setWidth(4);
            AbstractField dept = new StringField(grid, "部门", "dept_", 6);
            AbstractField name = new StringField(grid, "人员", "name_", 4);

            AbstractField applyNo = new StringField(grid, "任务", "apply_no_", 8).setAlign("center")
                    .createText((record, html) -> {
                        // Rows without a task number render an empty cell rather than a link with
                        // no text.
                        if (Utils.isEmpty(record.getString("apply_no_"))) {
                            return;
                        }
                        // 任务编号超链接
                        UIUrl url = new UIUrl(null);
                        url.setText(record.getString("apply_no_")).setSite("FrmIssueApply.modify").putParam("applyNo",
                                record.getString("apply_no_"));
                        // 类型
                        UISpan span = new UISpan(null);
                        if (!Utils.isEmpty(record.getString("apply_classify_"))) {
                            span.setText("[" + record.getString("apply_classify_") + "]");
                        }
                        // The classify span is printed even when it has no text, so a task without
                        // a type renders as an empty span, a space, then the link to
                        // FrmIssueApply.modify.
                        html.print(span.toString() + " " + url.toString());
                    });

            AbstractField level = new StringField(grid, "等级", "level_", 2).setAlign("center");
            StringField title = new StringField(grid, "任务标题", "title_", 20);
            AbstractField duration = new StringField(grid, "预计工时", "duration_", 4)
                    .createText((record, html) -> {
                        // A zero estimate shows as a blank cell; for example 0 prints nothing and
                        // 2.5 prints 2.5.
                        html.print(record.getDouble("duration_") == 0 ? "" : record.getString("duration_"));
                    });

            AbstractField costTime = new StringField(grid, "耗时", "cost_time_", 4)
                    .createText((record, html) -> {
                        String style = "";
                        // Time spent is shown in bold red only when it is strictly greater than
                        // the estimate. For example, duration 4 and cost 5.5 is highlighted, while
                        // cost 4 is not.
                        if (record.getDouble("cost_time_") > record.getDouble("duration_")) {
                            style = "color: red; font-weight: 600;";
                        }
                        html.print("<div style='%s'>%s</div>", style, record.getString("cost_time_"));
                    });

            // The tracking link passes the row's review_user_ as exec_user_ and name_ as
            // exec_name_, and opens in a new window.
            AbstractField opera = new OperaField(grid).setWidth(4).setValue("跟踪")
                    .createUrl((record, url) -> url.setSite("FrmIssueApply.trackIssueByExecName")
                            .putParam("exec_user_", record.getString("review_user_"))
                            .putParam("exec_name_", record.getString("name_")).setTarget("_blank"));
            // On a phone the grid is arranged into five stacked lines that group related fields in
            // pairs, with the title on its own line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera).setTable(true);
                grid.addLine().addItem(title).setTable(true);
                grid.addLine().addItem(duration, costTime).setTable(true);
                grid.addLine().addItem(name, dept).setTable(true);
                grid.addLine().addItem(applyNo, level).setTable(true);
            }
            // A message stored in the buffer under msg is shown once and then cleared, so it does
            // not reappear on the next load.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;

    }

    /**
     * 每日进度统计，时间段统计
     */
    public IPage searchDailyProgress() {
        // 创建一个自定义页面
        UICustomPage page = new UICustomPage(this);
        // 获取页面头部

        UIHeader header = page.getHeader();
        // 设置页面标题
        header.setPageTitle("每日进度统计");
        // 添加左侧菜单
        header.addLeftMenu("FrmTaskRealTime", "任务实时进度");
        // 获取工具栏
        UIToolbar toolBar = page.getToolBar();
        // 获取帮助信息
        UISheetHelp help = toolBar.getSheetHelp();
        // 添加帮助说明行
        help.addLine("1、当日未标记任务则显示空");
        help.addLine("2、最早标记时间 - 最晚取消时间");
        help.addLine("3、最早标记时间：晚于10:00点会标记，会显示橙色");
        help.addLine("4、最晚取消时间：早于18:00点会取消，会显示橙色");
        help.addLine("5、xx:xx 代表当天没有取消任务，会标红提示");
        // 创建内存缓冲区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTaskRealTime.searchDailyProgress")) {
            // 创建一个水平表单
            UIFormHorizontal search = page.createSearch(buff);
            // The start and end dates default to the first and last day of the current week;
            // readAll below may replace them with submitted values.
            new DateField(search, "起始日期", "start_date_");
            final FastDate now = new FastDate();
            search.current().setValue("start_date_", WeekDate.firstDayOfWeek(now));
            new DateField(search, "截止日期", "end_date_");
            search.current().setValue("end_date_", WeekDate.lastDayOfWeek(now));
            var deptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            deptCode.setDialog("showDepartmentDialog");
            var reviewUser = new CodeNameField(search, "执行人", "review_user_");
            reviewUser.setDialog("showDeveloperDialog");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 填写搜索条件
            search.readAll();
            // The whole current search row, holding the dates, DeptCode_ and review_user_, is sent
            // as the service's parameters.
            ServiceSign svr = AdminServices.SvrTaskRealTime.searchDailyProgress.callRemote(new CenterToken(this),
                    search.current());
            // On failure only the service message is shown; no grid is built.
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField itField = new ItField(grid);
            StringField col2 = new StringField(grid, "部门名称", "DeptName_", 6);
            var col1 = new UserField(grid, "执行人", "review_user_", "review_name_");

            // The dates are read back after readAll, so the day columns match the range that was
            // actually queried.
            var start_date = search.current().getFastDate("start_date_");
            var end_date = search.current().getFastDate("end_date_");
            var list = new ArrayList<AbstractField>();
            // 根据起止日期,只显示日期内的列
            for (var temp = start_date; temp.before(end_date) || temp.equals(end_date); temp = temp
                    .inc(Datetime.DateType.Day, 1).toFastDate()) {
                // Each day column uses the date string as both title and field code, so cell
                // values are read from the returned rows under fields named by that date.
                list.add(
                        new StringField(grid, temp.toString(), temp.toString(), 6)
                                .setAlign("center")
                );
            }
            if (isPhone()) {
                grid.addLine().addItem(itField, col1, col2);
                // On a phone the day columns are laid out two per line. With seven columns this
                // gives lines (1,2), (3,4), (5,6) and a final line holding column 7 alone.
                for (var i = 0; i < list.size(); i += 2) {
                    if (i == list.size() - 1) {
                        grid.addLine().addItem(list.get(i));
                    } else {
                        grid.addLine().addItem(list.get(i), list.get(i + 1))
                                .setTable(true);
                    }
                }
            }
            return page;
        }
    }

    /**
     * Function ids are dispatched through the base class's callDefault, which is how execute and
     * searchDailyProgress are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
