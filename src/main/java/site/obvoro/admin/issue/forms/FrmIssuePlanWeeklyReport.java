/*
 * Builds the weekly work-plan report page for task issues: execute lays out a filter form
 * (department tabs, the current week's date range, status and responsible person) and getIssuePage
 * sends the filled header row to a remote weekly-report service and renders the returned rows.
 * Both methods share one DataRow, headIn, which the form reads the request into before it is
 * passed on as the service query. The result appears as stacked cards on a phone and as a
 * configurable grid otherwise.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.utils.IssueCustomField;
import site.obvoro.admin.issue.utils.IssueMarkFieldBuilder;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyFlowEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Permission
@Webform(module = "Task", name = "工作计划周报", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
public class FrmIssuePlanWeeklyReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueMine.js");
        DataRow headIn = new DataRow();
        // Loads the enabled departments at level 8 through a local call, and does so before the
        // form exists, so that the department tabs can be built from the result.
        var deptSvr = PdmServices.TAppDept.Download.callLocal(this,
                DataRow.of("DeptLevel_", "8", "Disable_", false));
        DataSet dataSetByDept = deptSvr.dataOut();

        // The buffer is keyed by the user code and this class name, so remembered filter values
        // are per user and per page; try-with-resources closes it once the page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssuePlanWeeklyReport.class.getSimpleName())) {
            // The defaults cover the current week, from its first to its last day; the date-range
            // block below is read-only, so users cannot change this range.
            headIn.setValue("date_from_", WeekDate.firstDayOfWeek(new FastDate()));
            headIn.setValue("date_to_", WeekDate.lastDayOfWeek(new FastDate()));

            VuiForm form = new VuiForm(page.getContent());
            form.strict(false);
            form.buffer(buff);
            form.dataRow(headIn);
            // The template id, FrmIssuePlanWeeklyReport_form_任务, identifies this form's saved
            // layout when loadConfig runs.
            form.templateId(
                    String.join("_", FrmIssuePlanWeeklyReport.class.getSimpleName(), "form", "任务"));
            SsrFormStyleDefault formStyle = form.defaultStyle();
            // 选择部门
            if (!dataSetByDept.eof()) {
                // A LinkedHashMap keeps insertion order, so the "全部" tab with an empty code is
                // always first, followed by the departments in download order. A repeated
                // department code replaces the earlier name but keeps its original position.
                Map<String, String> mapByTab = new LinkedHashMap<>();
                mapByTab.put("", "全部");
                while (dataSetByDept.fetch()) {
                    mapByTab.put(dataSetByDept.getString("Code_"), dataSetByDept.getString("Name_"));
                }
                form.addBlock(new SsrFormStyleExtends().getTabs("dept_")).toMap(mapByTab);
            }
            form.addBlock(formStyle.getDateRange("查询日期", "date_from_", "date_to_")
                    .readonly(true));

            var issueApplyStatus = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // The status choices are the empty "全部", then "-1" for "未上线", then the default
            // issue-status map appended in its own order.
            form.addBlock(formStyle.getString("状态", "status_")
                    .toMap("", "全部")
                    .toMap("-1", "未上线")
                    .toMap(issueApplyStatus));
            form.addBlock(formStyle.getCodeName("责任人员", "duty_user_", new String[] { DialogConfig.showsalesmanDialog() }));
            form.loadConfig(this);
            // Fills headIn from the request only on submit; on a plain page load, the buffered
            // values and the week defaults from above stay in place.
            form.readAll(this.getRequest(), "submit");
            // The department is taken back from the buffer, with an empty value normalised to "",
            // which means all departments.
            form.dataRow()
                    .setValue("dept_", Utils.isEmpty(page.getValue(buff, "dept_")) ? "" : page.getValue(buff, "dept_"));

            // headIn now carries every filter value and becomes the service query.
            getIssuePage(page, headIn);
        }
        return page;
    }

    private void getIssuePage(UICustomPage page, DataRow headIn) {
        // A failed remote call only puts its message on the page and returns, so the page shows
        // the filter form with no result list.
        var serviceSign = AdminServices.SvrIssueWeeklyReport.execute.callRemote(new CenterToken(this), headIn);
        if (serviceSign.isFail(page::setMessage)) {
            return;
        }
        var dataOut = serviceSign.dataOut();

        IssueCustomField issueCustomField = new IssueCustomField(dataOut);
        // The mark builder is created once and reused by the per-row lambdas below.
        IssueMarkFieldBuilder issueMarkFieldBuilder = new IssueMarkFieldBuilder(
                IssueApplyFlowEntity.IssueApplyTypeEnum.任务, "apply_no_");
        var issueApplyStatus = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
        // Phones get a card layout built with VuiChunk; other devices get a VuiGrid, and only the
        // grid gets the table-configuration toolbar link.
        if (isPhone()) {
            VuiChunk chunk = new VuiChunk(page.getContent());
            chunk.strict(false);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
            VuiBlock310101 vuiBlock310101 = new VuiBlock310101(chunk);
            vuiBlock310101.slot0(style.getIt());
            vuiBlock310101.slot1(style.getRowNumber("任务状态", "status_")
                    .toList(issueApplyStatus.values().stream().collect(Collectors.toList())));
            new VuiBlock1101(chunk)
                    .slot0(styleCommon.getCustomRowString("任务号", "apply_no_", () -> {
                        if (Utils.isEmpty(dataOut.getString("apply_no_"))) {
                            return "";
                        }
                        UIUrl uiUrl = new UIUrl(null);
                        uiUrl.setText(dataOut.getString("apply_no_"))
                                .setSite("FrmIssueApply.modify")
                                .putParam("applyNo", dataOut.getString("apply_no_"));

                        UISpan uiSpan = new UISpan(null);
                        if (!Utils.isEmpty(dataOut.getString("apply_classify_"))) {
                            uiSpan.setText("[" + dataOut.getString("apply_classify_") + "]");
                        }
                        return uiSpan.toString() + " " + uiUrl.toString();
                    }));
            new VuiBlock1101(chunk).slot0(styleCommon.getCustomString("标记：", "mark_", () -> {
                // The phone card builds the mark from the status map through issueBuild, while the
                // grid below uses build with the row alone.
                return issueMarkFieldBuilder.issueBuild(dataOut.current(), issueApplyStatus);
            }));
            VuiBlock3201 block3201 = new VuiBlock3201(chunk);
            block3201.slot0(styleCommon.getCustomString("预计完成", "schedule_time_", () -> {
                return issueCustomField.buildScheduleTime("schedule_time_", "status_");
            }));
            block3201.slot1(styleCommon.getCustomString("预计工时", "duration_", () -> {
                // A duration of zero is shown blank rather than as a number: 0 displays nothing,
                // and 2.5 displays "2.5".
                return dataOut.getDouble("duration_") == 0 ? "" : dataOut.getString("duration_");
            }));
            block3201.slot2(styleCommon.getCustomString("耗时", "cost_time_", () -> {
                return issueCustomField.buildCostTime("cost_time_", "duration_");
            }));
            new VuiBlock1101(chunk).slot0(style.getRowString2("标题", "title_"));
            VuiBlock3201 block3201_1 = new VuiBlock3201(chunk);
            block3201_1.slot0(style.getString2("优先级", "level_"));
            block3201_1.slot1(style.getString2("责任部门", "duty_dept_name_"));
            block3201_1.slot2(style.getString2("责任人员", "duty_user_name_"));
        } else {
            VuiGrid grid = new VuiGrid(page.getContent());
            grid.strict(false);
            // The grid template id, FrmIssuePlanWeeklyReport_grid_任务, is also the key the
            // configuration dialog link below opens, so the two must stay the same.
            grid.templateId(String.join("_", FrmIssuePlanWeeklyReport.class.getSimpleName(),
                    "grid", IssueApplyFlowEntity.IssueApplyTypeEnum.任务.name()));
            grid.dataSet(dataOut);
            SsrGridStyleDefault style = grid.defaultStyle();
            SsrGridStyleCommon styleCommon = new SsrGridStyleCommon();

            // The trailing number passed to each grid block is its column width; the title column
            // at 21 is the widest.
            grid.addBlock(styleCommon.getCustomString("标记", "mark_", () -> {
                return issueMarkFieldBuilder.build(dataOut.current());
            }, 3));
            grid.addBlock(style.getIt());
            grid.addBlock(styleCommon.getCustomString("任务号", "apply_no_", () -> {
                if (Utils.isEmpty(dataOut.getString("apply_no_"))) {
                    return "";
                }
                UIUrl uiUrl = new UIUrl(null);
                uiUrl.setText(dataOut.getString("apply_no_"))
                        .setSite("FrmIssueApply.modify")
                        .putParam("applyNo", dataOut.getString("apply_no_"));

                UISpan uiSpan = new UISpan(null);
                if (!Utils.isEmpty(dataOut.getString("apply_classify_"))) {
                    uiSpan.setText("[" + dataOut.getString("apply_classify_") + "]");
                }
                return uiSpan.toString() + " " + uiUrl.toString();
            }, 5));
            grid.addBlock(style.getNumber("状态", "status_", 2)
                    .toList(issueApplyStatus.values().stream().collect(Collectors.toList()))
                    .align(AlginEnum.center));
            grid.addBlock(styleCommon.getCustomString("预计完成", "schedule_time_", () -> {
                return issueCustomField.buildScheduleTime("schedule_time_", "status_");
            }, 4));
            grid.addBlock(styleCommon.getCustomString("预计工时", "duration_", () -> {
                return dataOut.getDouble("duration_") == 0 ? "" : dataOut.getString("duration_");
            }, 3));
            grid.addBlock(styleCommon.getCustomString("耗时", "cost_time_", () -> {
                return issueCustomField.buildCostTime("cost_time_", "duration_");
            }, 3));
            grid.addBlock(style.getString("实际完成", "practical_time_", 4));
            grid.addBlock(style.getString("责任部门", "duty_dept_name_", 5));
            grid.addBlock(style.getString("责任人员", "duty_user_name_", 3));
            grid.addBlock(style.getString("优先级", "level_", 2).align(AlginEnum.center));
            grid.addBlock(style.getString("项目", "project_name_", 4).align(AlginEnum.center));
            grid.addBlock(style.getString("标题", "title_", 21));
            // Loads the saved column configuration only after every block has been added, so that
            // the configuration applies to the full column set.
            grid.loadConfig(this);
            UIToolbar toolbar = page.getToolBar(this);
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Adds a toolbar link that calls the page's showSsrConfigDialog script with the grid's
            // template id.
            sheetUrl.addUrl(UrlRecord
                    .create(String.format("javascript:showSsrConfigDialog('%s');", grid.templateId()),
                            "表格配置"));
        }
    }

    /**
     * Routes named function calls to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
