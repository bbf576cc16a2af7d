/*
 * Builds a weekly task-time report page in which a search form, holding an optional department tab
 * strip and a query date, feeds its data row to a remote report service whose rows are shown in a
 * grid. The form keeps its values in a per-user memory buffer, so a reopened page starts from the
 * user's last choices. The week bounds derived from the chosen date are reused in the grid links,
 * so the "actual work time" link opens task tracking for the same week and worker. If the service
 * fails, the message is set and the page is returned without the grid.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "Task", name = "任务耗时统计", group = MenuGroupEnum.日常操作)
@Description("任务耗时统计")
@Permission("issue.report.manage")
@Component
@Scope("prototype")
public class FrmIssueDeveloperTimeReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("统计数据为查询日期所在的一周内数据");
        // The buffer is keyed by the user code and the class simple name, so each user keeps their
        // own last form values, and try-with-resources closes it when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmIssueDeveloperTimeReport.class.getSimpleName())) {
            Datetime now = new Datetime();
            DataRow dataRow = new DataRow();
            // Today's date is only the starting value of the data row, before the form reads the
            // request.
            dataRow.setValue("date_", now.getDate());

            // Only departments with DeptLevel_ "8" that are not disabled are requested, and each
            // row supplies a Code_ and a Name_ for a tab.
            DataSet deptSet = PdmServices.TAppDept.Download.callLocal(this,
                    DataRow.of("DeptLevel_", "8",
                    "Disable_", false)).dataOut();

            VuiForm form = new VuiForm(page.getContent());
            form.templateId("FrmIssueDeveloperTimeReport.execute_form");
            form.buffer(buff);
            form.dataRow(dataRow);

            SsrFormStyleDefault formStyleDefault = form.defaultStyle();
            // The tab strip is added only when the service returned at least one department. The
            // empty key "全部" goes in first so that it means no department filter, and
            // LinkedHashMap keeps it in front of the departments in service order.
            if (!deptSet.eof()) {
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (deptSet.fetch()) {
                    deptMap.put(deptSet.getString("Code_"), deptSet.getString("Name_"));
                }
                SsrFormStyleExtends formStyleExtends = new SsrFormStyleExtends();
                form.addBlock(formStyleExtends.getTabs("dept_"))
                        .toMap(deptMap);
            }

            form.addBlock(formStyleDefault.getDate("查询日期", "date_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // Any empty value from page.getValue becomes an explicit empty string, so the service
            // always receives a dept_ key, with "" meaning all departments.
            form.dataRow().setValue("dept_", Utils.isEmpty(page.getValue(buff, "dept_")) ? "" : page.getValue(buff, "dept_"));

            ServiceSign svr = AdminServices.SvrIssueDeveloperTimeReport.execute.callRemote(new CenterToken(this),
                    form.dataRow());

            // The message callback shows the service error on the page, and the early return skips
            // the week calculation and the grid.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            FastDate date = form.dataRow().getFastDate("date_");
            // The end date is the week's first day plus six days, giving an inclusive seven-day
            // range, for example day 1 through day 7.
            String startDate = WeekDate.firstDayOfWeek(date).getDate();
            String endDate = WeekDate.firstDayOfWeek(date).inc(Datetime.DateType.Day, 6).getDate();

            sheetHelp.addLine(String.format("%s 年第 %s 周", date.getYear(), WeekDate.weekOfYear(date)));

            VuiGrid grid = new VuiGrid(page.getContent());
            grid.templateId("FrmIssueDeveloperTimeReport.execute_grid");
            grid.dataSet(dataOut);

            SsrGridStyleCommon styleCommon = new SsrGridStyleCommon();
            SsrGridStyleDefault gridStyleDefault = grid.defaultStyle();
            grid.addBlock(gridStyleDefault.getIt());
            grid.addBlock(gridStyleDefault.getString("工作人员", "name_", 5));

            // The URL lambda runs while the grid renders each row and reads dataOut's current
            // record, so every link carries that row's name_.
            grid.addBlock(gridStyleDefault.getString("可用工作时间", "developer_time_", 5)
                            .url(() -> new UrlRecord()
                                    .setSite("FrmIssueDeveloperInfo")
                                    .putParam("name_", dataOut.getString("name_"))
                                    .getUrl()))
                            .option("_target", "_blank");

            // This link passes the same week range and the row's user code and name, so the
            // tracked tasks match the hours shown in that cell.
            grid.addBlock(gridStyleDefault.getString("实际工作时间", "summary_time_", 5)
                            .url(() -> new UrlRecord()
                                    .setSite("FrmIssueApply.trackIssueByExecName")
                                    .putParam("create_time__from", startDate)
                                    .putParam("create_time__to", endDate)
                                    .putParam("exec_user_", dataOut.getString("user_code_"))
                                    .putParam("exec_name_", dataOut.getString("name_"))
                                    .getUrl()))
                            .option("_target", "_blank");

            // The service supplies time_proportion_ as a bare number, and only a percent sign is
            // appended here, for example 75 becomes "75%".
            grid.addBlock(styleCommon.getCustomString("实际工作占比", "time_proportion_",
                    () -> dataOut.getString("time_proportion_") + "%", 5, "left"));
            grid.addBlock(gridStyleDefault.getString("总任务数", "issue_total_", 4));
            grid.loadConfig(this);

            return page;
        }
    }

    /**
     * Function dispatch is delegated to the default handler of CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
