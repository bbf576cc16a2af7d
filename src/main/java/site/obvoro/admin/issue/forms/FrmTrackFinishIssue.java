/*
 * Shows tasks that users marked as handled and that went online within a date range, optionally
 * limited to one department. The department list is loaded locally. The form fills a DataRow that
 * defaults to the last seven days. After a check that both dates are present, that same row is
 * sent to the remote SvrIssueApply.trackIssue service, whose output feeds the grid. Filter values
 * are tied to a per-user memory buffer that the try-with-resources block closes.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "Task", name = "任务完成统计", group = MenuGroupEnum.日常操作)
@Description("任务完成统计")
@Permission("issue.task.manage")
@Component
@Scope("prototype")
public class FrmTrackFinishIssue extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("任务完成统计");

        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("此页面用于查询从指定时间到现在，用户标记处理已上线的任务");

        // Departments are downloaded before the buffer is opened, limited to level 8 and not
        // disabled.
        DataSet dsTAppDept =
                PdmServices.TAppDept.Download.callLocal(this, DataRow.of("DeptLevel_", "8", "Disable_", false)).dataOut();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            VuiForm form = new VuiForm(page.getContent());
            form.strict(false);
            form.buffer(buff);
            // The start date defaults to seven days before today and the end date to today; values
            // read from the request later can replace them.
            DataRow dataRow = new DataRow().setValue("start_date_", new FastDate().inc(Datetime.DateType.Day, -7))
                    .setValue("end_date_", new FastDate());
            form.dataRow(dataRow);
            form.templateId(String.join("_", FrmTrackFinishIssue.class.getSimpleName(), "form"));
            SsrFormStyleDefault formStyleDefault = form.defaultStyle();

            // Tabs appear only when at least one department exists, with the empty-coded 全部 entry
            // first because the map keeps insertion order.
            if (!dsTAppDept.eof()) {
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (dsTAppDept.fetch()) {
                    deptMap.put(dsTAppDept.getString("Code_"), dsTAppDept.getString("Name_"));
                }
                form.addBlock(new SsrFormStyleExtends().getTabs("dept_")).toMap(deptMap);
            }


            form.addBlock(formStyleDefault.getDate("起始日期", "start_date_"));
            form.addBlock(formStyleDefault.getDate("截止日期", "end_date_"));

            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // dept_ is set from the buffered value, or an empty string (meaning all departments)
            // when none is stored.
            form.dataRow().setValue("dept_",
                    Utils.isEmpty(page.getValue(buff, "dept_")) ? "" : page.getValue(buff, "dept_"));

            // Both dates are required; if either is missing, the page returns with an error before
            // any remote call.
            if (!dataRow.hasValue("start_date_") || !dataRow.hasValue("end_date_")) {
                return page.setMessage("起始日期和截止日期不允许为空");
            }

            // dataRow is the row bound to the form, so it carries the dates and department read
            // above.
            ServiceSign svr = AdminServices.SvrIssueApply.trackIssue.callRemote(new CenterToken(this), dataRow);
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
            // The page size of 10000 effectively shows the whole result on one grid page for
            // typical result sizes.
            grid.getPages().setPageSize(10000);
            ItField itField = new ItField(grid);
            AbstractField dept = new StringField(grid, "部门", "dept_", 4)
                    .setAlign("center");
            StringField reviewName = new StringField(grid, "人员", "review_name_", 4);
            AbstractField applyNo = new StringField(grid, "任务编号", "apply_no_", 5).setAlign("center");
            // An empty task number leaves the cell blank. Otherwise an optional [type] span is
            // followed by a link to FrmIssueApply.modify.
            applyNo.createText((dataSet, writer) -> {
                if (Utils.isEmpty(dataSet.getString("apply_no_"))) {
                    return;
                }
                // 任务编号超链接
                UIUrl url = new UIUrl(null);
                url.setText(dataSet.getString("apply_no_")).setSite("FrmIssueApply.modify").putParam("applyNo",
                        dataSet.getString("apply_no_"));
                // 类型
                UISpan span = new UISpan(null);
                if (!Utils.isEmpty(dataSet.getString("apply_classify_"))) {
                    span.setText("[" + dataSet.getString("apply_classify_") + "]");
                }
                writer.print(span.toString() + " " + url.toString());
            });
            new StringField(grid, "标题", "apply_title_", 15);
            // 任务标题
            StringField title = new StringField(grid, "标题", "title_", 20);

            // Both status columns take their option labels from this map's values, in the map's
            // iteration order.
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // 开始状态
            RadioField oldStatus = new RadioField(grid, "开始状态", "old_status_", 4);
            oldStatus.setAlign("center");
            oldStatus.add(issueApplyStatusMap.values().stream().collect(Collectors.toList()));
            // 当前状态
            RadioField status = new RadioField(grid, "当前状态", "status_", 4);
            status.setAlign("center");
            status.add(issueApplyStatusMap.values().stream().collect(Collectors.toList()));

            DateTimeField createTime = new DateTimeField(grid, "开始时间", "create_time_");

            DateTimeField finishTime = new DateTimeField(grid, "完成时间", "finish_time_");
            DoubleField costTime = new DoubleField(grid, "耗时", "cost_time_", 3);

            DateTimeField practicalTime = new DateTimeField(grid, "上线时间", "practical_time_", 5);


            // On a phone the columns are stacked into eight lines, pairing number, person and
            // status fields and giving each time field its own line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, applyNo).setTable(true);
                grid.addLine().addItem(title).setTable(true);
                grid.addLine().addItem(dept, reviewName).setTable(true);
                grid.addLine().addItem(oldStatus, status).setTable(true);
                grid.addLine().addItem(createTime).setTable(true);
                grid.addLine().addItem(practicalTime).setTable(true);
                grid.addLine().addItem(finishTime).setTable(true);
                grid.addLine().addItem(costTime).setTable(true);
            }
        }
        return page;
    }

    /**
     * Calls are dispatched through the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
