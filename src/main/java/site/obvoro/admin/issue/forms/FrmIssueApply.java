/*
 * A prototype-scoped web form for work tasks, built on the framework's page, form and grid
 * classes. It backs a set of pages: a task list with status counts and a search, forms to create
 * and edit a task, attachment upload, download and delete, two tracking reports, a progress
 * report, an operation log, editor image upload, and QR codes that reopen a task. Data comes from
 * remote admin services called with a CenterToken, and each result is rendered row by row.
 * Per-user MemoryBuffers, named from the class name plus a suffix, carry applyNo and a one-shot
 * "msg" across redirects. This lets a save, audit or upload report its result on the page it
 * redirects to.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.AlignEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import com.google.zxing.WriterException;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.obvoro.admin.issue.ui.IssueMarkField;
import site.obvoro.admin.issue.ui.IssueStatusField;
import site.obvoro.admin.issue.utils.IssueApplyProcVerify;
import site.obvoro.admin.issue.utils.IssueCustomField;
import site.obvoro.admin.issue.utils.IssueMarkFieldBuilder;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.IssueApplyDetailEntity;
import site.obvoro.common.admin.entity.IssueApplyFlowEntity;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.FileIcon;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomUploadField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.qrcode.UIQrCode;
import site.obvoro.common.ui.qrcode.UISavePicture;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form in the Task module under the daily-operations menu group and requires the
 * issue.ticket.manage permission. Prototype scope makes Spring hand out a new instance on each
 * lookup, so request-bound state held by the form is not shared between requests.
 */
@Webform(module = "Task", name = "工作任务管理", group = MenuGroupEnum.日常操作)
@Description("工作任务管理")
@Permission("issue.ticket.manage")
@Component
@Scope("prototype")
public class FrmIssueApply extends CustomForm {

    /**
     * Builds the task list page. It runs in this order: status counts, toolbar links, search form,
     * search service call, then either a phone card layout or a PC grid over the same result set.
     * If either service call fails, the message is shown and the page is returned without the
     * list.
     */
    public IPage execute() {
        // The list page and the modify page load the same phone stylesheet and task script, so
        // status-change links such as updateStatus can resolve on both.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueMine.js");
        page.addScriptFile("js/FrmIssueApply.js");
        // 根据状态分类数量(所有状态统计数量提取出来)
        ServiceSign svr = AdminServices.SvrIssueApply.countHeadByStatus.callRemote(new CenterToken(this));
        // On failure, isFail hands the service message to page.setMessage and the page comes back
        // with only its header parts. Otherwise the head row carries the overall "total", and
        // there is one row per status_ with its count.
        if (svr.isFail(page::setMessage)) {
            return page;
        }
        // The head of this set feeds the "all" link, and its rows are searched by status_ in the
        // loop below.
        DataSet dataOut = svr.dataOut();
        UIFooter footer = page.getFooter();
        // The add button is offered only to users who pass IssueApplyProcVerify.hasApplyTotal. The
        // modify page uses the same check to decide whether the auditor picker is editable.
        if (IssueApplyProcVerify.hasApplyTotal(this)) {
            footer.addButton("增加", "FrmIssueApply.append");
        }
        // The help lines state the delay thresholds the list colors stand for: yellow at 12 hours
        // and red at 18 hours late in requirement analysis.
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("需求分析延误");
        help.addLine("黄色：延误12小时");
        help.addLine("红色：延误18小时");
        // The overview sheet holds one link for all tasks plus one per status, each labeled
        // "name:count".
        UISheetUrl sheet = new UISheetUrl(toolBar);// 数据概览
        sheet.setCaption("数据概览（所有任务）");
        // The "all" link sends an empty status_ with isOnline=1, so tasks that are already online
        // are counted in rather than filtered out.
        sheet.addUrl().setSite("FrmIssueApply?status_=&isOnline=1")
                .setName(String.join(":", "全部", dataOut.head().getString("total")));
        // Maps a status code, as a decimal string, to its display name. The loop below, the status
        // column and the isOnline checkbox label all look names up with Integer.toString(ordinal).
        Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
        // Walks status codes 0 to 6. For each one, locate moves the status set to the matching
        // row, and a missing row leaves the count at "0". Codes below the 已上线 ordinal link with
        // isOnline=0, and that code and later ones link with isOnline=1, so picking an
        // online-or-later status is not hidden by the online filter. For example, if no task has
        // status 3, the link reads "<name of 3>:0".
        for (int i = 0; i < 7; i++) {
            // Default count for a status the count service returned no row for.
            String count = "0";
            if (dataOut.locate("status_", i))
                count = dataOut.getString("count");
            // The ordinal of 已上线 splits the statuses into those shown without online tasks and
            // those that need the online flag set.
            if (i < IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal())
                sheet.addUrl().setSite("FrmIssueApply?status_=%s&isOnline=0", i)
                        .setName(String.join(":", issueApplyStatusMap.get(Integer.toString(i)), count));
            else
                sheet.addUrl().setSite("FrmIssueApply?status_=%s&isOnline=1", i)
                        .setName(String.join(":", issueApplyStatusMap.get(Integer.toString(i)), count));

        }
        // A separate sheet that holds the progress-report link and, on PC, the grid configuration
        // link added after the grid is built.
        UISheetUrl sheet1 = new UISheetUrl(toolBar);
        sheet1.addUrl().setSite("FrmIssueApply.processReport").setName("任务执行进度跟进").setTarget("_blank");
        // 查询
        DataSet deptSet = PdmServices.TAppDept.Download
                .callLocal(this, DataRow.of("DeptLevel_", "8", "Disable_", false)).dataOut();
        // Per-user buffer named after the list page. It keeps the last search values and the
        // one-shot "msg", and the finally block closes it on every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName());
        // Everything that touches the buffer sits inside this try, so the early return after a
        // failed search still reaches buff.close().
        try {
            //搜索条件初始化
            String typeValue = page.getValue(buff, "apply_type_field_");
            // Search defaults go into the form's record before the submitted values are read.
            // Anything the user sends replaces them.
            DataRow current = new DataRow();
            current.setValue("apply_type_field_", Utils.isEmpty(typeValue) ? "apply_" : typeValue);
            // Default window: from three months before today up to today, filtered on
            // create_time_, with at most 500 records.
            current.setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -3));
            current.setValue("date_to_", new FastDate());
            current.setValue("date_field_", "create_time_");
            // MaxRecord_ is also one of the fields bound to the department tabs block below, so it
            // travels with the search row.
            current.setValue("MaxRecord_", 500);
            // A department code kept in the buffer pre-selects the responsible department, and an
            // empty one leaves the filter out.
            String deptCode = page.getValue(buff, "DeptCode_");
            if (!Utils.isEmpty(deptCode)) {
                current.setValue("duty_dept_", deptCode);
            }
            //初始化界面组件显示
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmIssueApply");
            search.buffer(buff);
            search.dataRow(current);
            // On phones the optional criteria start hidden. On PC they become user-selectable, and
            // the form switches to its own template id so each client keeps its own saved layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(String.join("_", getClass().getSimpleName(), "execute_search"));
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(String.join("_", getClass().getSimpleName(), "execute_search_pc"));
            }
            // The default style provides the block factories for every search field below.
            SsrFormStyleDefault formStyleDefault = search.defaultStyle();
            // Department tabs are added only when the department download returned rows. The
            // LinkedHashMap keeps the "" → 全部 entry first and the service's order after it.
            if (!deptSet.eof()) {
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (deptSet.fetch()) {
                    deptMap.put(deptSet.getString("Code_"), deptSet.getString("Name_"));
                }
                // One tab block covers the department, free-text and max-record fields together,
                // with the department map as its choices.
                search.addBlock(new SsrFormStyleExtends().getSearchTabs("duty_dept_", "SearchText_", "MaxRecord_")).toMap(deptMap);
            }
            // Most optional criteria share the display mode chosen above, so switching between
            // phone and PC affects them together.
            search.addBlock(formStyleDefault.getString("任务号", "apply_no_")).display(display);
            // Choices for which date column the date range applies to, shown in insertion order.
            LinkedHashMap<String, String> labels = new LinkedHashMap<>();
            //所有时间范围选择
            labels.put("create_time_", "创建时间");
            labels.put("apply_date_", "提报时间");
            labels.put("schedule_time_", "预计完成时间");
            labels.put("practical_time_", "实际完成时间");
            // date_field_ defaults to create_time_, so the range is applied to creation time
            // unless the user picks another column.
            search.addBlock(formStyleDefault.getString("范围类型", "date_field_").toMap(labels)).display(display);
            search.addBlock(formStyleDefault.getDateRange("日期范围", "date_from_", "date_to_"));
            // The project picker fills project_ and proName_ together through the
            // showIssueProjectDialog script call.
            search.addBlock(formStyleDefault.getCodeName("项目", "project_", "dialog")
                    .field("project_,proName_")).option("_dialog", "showIssueProjectDialog('proName_','project_')").display(display);
            //优先级选择
            labels = new LinkedHashMap<>();
            // Priority choices. The empty key means no filter, and levels A, B and C use their own
            // names as both key and label.
            labels.put("", "全部");
            labels.put(IssueApplyTotalEntity.ApplyTaskLevel.A.name(), IssueApplyTotalEntity.ApplyTaskLevel.A.name());
            labels.put(IssueApplyTotalEntity.ApplyTaskLevel.B.name(), IssueApplyTotalEntity.ApplyTaskLevel.B.name());
            labels.put(IssueApplyTotalEntity.ApplyTaskLevel.C.name(), IssueApplyTotalEntity.ApplyTaskLevel.C.name());
            search.addBlock(formStyleDefault.getString("优先级", "level_").toMap(labels)).display(display);

            search.addBlock(formStyleDefault.getString("提报人", "apply_user_")).display(display);
            search.addBlock(formStyleDefault.getString("提报企业", "apply_dept_")).display(display);
            //任务状态选择
            search.addBlock(formStyleDefault.getString("任务状态", "status_").toMap("", "全部").toMap(issueApplyStatusMap)).display(display);
            // Task type choices are keyed by enum ordinal as a string, to match a numeric type_
            // column. An empty key means all types.
            labels = new LinkedHashMap<>();
            //所有任务类型选择
            labels.put("", "全部");
            // One entry per ApplyTaskTypeEnum constant, in declaration order.
            for (IssueApplyDetailEntity.ApplyTaskTypeEnum value : IssueApplyDetailEntity.ApplyTaskTypeEnum.values()) {
                labels.put(String.valueOf(value.ordinal()), value.name());
            }
            // Type, responsible person and recheck person start hidden on both clients, whatever
            // display mode was chosen.
            search.addBlock(formStyleDefault.getString("任务类型", "type_").toMap(labels)).display(ViewDisplay.默认隐藏.ordinal());
            search.addBlock(formStyleDefault.getCodeName("责任人员", "duty_user_", DialogConfig.showsalesmanDialog())).display(ViewDisplay.默认隐藏.ordinal());
            search.addBlock(formStyleDefault.getCodeName("结案人员", "auditor_", DialogConfig.showsalesmanDialog())).display(display);
            search.addBlock(formStyleDefault.getCodeName("复核人员", "recheck_user_", DialogConfig.showsalesmanDialog())).display(ViewDisplay.默认隐藏.ordinal());
            // The checkbox label is built from the status map's name for the 已上线 code, so it
            // follows any renamed status.
            search.addBlock(formStyleDefault.getBoolean(String.format("显示%s", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "isOnline")).display(display);
            search.addBlock(formStyleDefault.getBoolean("只显示预警", "only_warn_")).display(ViewDisplay.默认隐藏.ordinal());
            search.addBlock(formStyleDefault.getString("任务分类", "apply_classify_")).display(ViewDisplay.默认隐藏.ordinal());
            // Saved layout config is loaded after all blocks exist. Non-strict mode is set before
            // readAll, which copies submitted values into `current`. The search call right after
            // sends that same row.
            search.loadConfig(this);
            search.strict(false);
            // readAll must run before the search call, because `current` is passed to the service
            // as the query.
            search.readAll(getRequest(), "submit");
            //查询任务
            ServiceSign searchSvr = AdminServices.SvrIssueApply.search.callRemote(new CenterToken(this), current);
            // The search result drives both layouts. On failure the page shows the message without
            // a list.
            if (searchSvr.isFail(page::setMessage)) {
                return page;
            }
            //设置导出按钮
            UISheetExportUrl exportSection = new UISheetExportUrl(toolBar);
            exportSection.addUrl()
                    .setName("导出任务").setSite("FrmIssueApply.exportExcel")
                    .putParam("service", searchSvr.id()).putParam("exportKey", searchSvr.getExportKey());
            // Every cell lambda below reads the current record of this set, which the chunk or
            // grid moves row by row while rendering.
            DataSet searchData = searchSvr.dataOut();

            // The mark builder is set up for work-order tasks and keyed by apply_no_. It renders
            // the mark icons for each row.
            IssueMarkFieldBuilder markFieldBuilder = new IssueMarkFieldBuilder(IssueApplyFlowEntity.IssueApplyTypeEnum.工单, "apply_no_");
            // Wraps the result set so buildScheduleTime can format the schedule time of the
            // current row against its status.
            IssueCustomField issueCustomField = new IssueCustomField(searchData);
            // Phones get stacked card blocks, and PCs get one grid row per task. Both read the
            // same columns.
            if (isPhone()) {// 手机端 通过盒子模型展示
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(searchData);
                SsrBlockStyleDefault chunkStyleDefault = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                VuiBlock310101 block0 = new VuiBlock310101(chunk);
                block0.slot0(chunkStyleDefault.getIt());
                block0.slot1(chunkStyleDefault.getRowString2("上级任务号", "parent_")
                        .url(() -> UrlRecord.builder("FrmIssueApply.modify")
                                .put("applyNo", searchData.getString("parent_")).build().getUrl()));
                // Task number cell: it is empty when apply_no_ is blank. Otherwise it shows an
                // optional "[classify]" span followed by a link to the modify page for that task.
                new VuiBlock1101(chunk).slot0(chunkStyleCommon.getCustomRowString("任务号", "apply_no_", () -> {
                    if (Utils.isEmpty(searchData.getString("apply_no_")))
                        return "";
                    UIUrl url = new UIUrl(null);
                    url.setText(searchData.getString("apply_no_")).setSite("FrmIssueApply.modify")
                            .putParam("applyNo", searchData.getString("apply_no_"));
                    UISpan span = new UISpan(null);
                    if (!Utils.isEmpty(searchData.getString("apply_classify_"))) {
                        span.setText("[" + searchData.getString("apply_classify_") + "]");
                    }
                    return span.toString() + " " + url.toString();
                }));
                // The title is HTML-escaped before output. Recurring tasks are shown in bold red,
                // with a tooltip naming them as recurring.
                new VuiBlock1101(chunk).slot0(chunkStyleCommon.getCustomRowString("标题", "title_", () -> {
                    DataRow currentRow = searchData.current();
                    if (currentRow.getBoolean("recurring_")) {
                        return String.format("<div style='color: red;font-weight: 600;' title='重复出现'>%s</div>",
                                HtmlUtils.htmlEscape(currentRow.getString("title_")));
                    }
                    return HtmlUtils.htmlEscape(currentRow.getString("title_"));
                }));
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The status cell is a link that calls the page script updateStatus with the task
                // number, raw status code, project key and project value. Its text is the mapped
                // status name.
                block1.slot0(chunkStyleCommon.getCustomRowString("任务状态", "status_", () -> {
                    String status = searchData.getString("status_");
                    return String.format("<a href='javascript:updateStatus(\"%s\", \"%s\",\"%s\",\"%s\")'>%s</a>",
                            searchData.getString("apply_no_"), status,
                            searchData.getString("project_key_"),
                            searchData.getString("project_value_"),
                            issueApplyStatusMap.get(status));
                }));
                // Mark icons come from the builder for the current record.
                block1.slot1(chunkStyleCommon.getCustomRowString("标记", "mark_", () -> markFieldBuilder.build(searchData.current())));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyleDefault.getRowString2("紧急程度", "urgency_"));
                block2.slot1(chunkStyleDefault.getRowString2("优先级", "level_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyleDefault.getRowString2("项目", "proName_"));
                // Submitter is shown as "dept-user", joined with a hyphen.
                block3.slot1(chunkStyleCommon.getCustomRowString("提报人", "apply_user_", () -> String.join("-", searchData.getString("apply_dept_"),searchData.getString("apply_user_"))));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyleDefault.getRowString2("责任人", "duty_name_"));
                block4.slot1(chunkStyleDefault.getRowString2("结案人", "auditor_name_"));
                new VuiBlock1101(chunk).slot0(chunkStyleDefault.getRowString2("责任部门", "duty_dept__name"));//责任
                new VuiBlock1101(chunk).slot0(chunkStyleCommon.getCustomRowString("创建人", "create_user_", () -> String.format("%s %s", searchData.getString("create_user_name_"), searchData.getString("create_date_"))));
                // Expected completion is formatted by IssueCustomField from schedule_time_ and
                // status_.
                new VuiBlock1101(chunk).slot0(chunkStyleCommon.getCustomRowString("预计完成", "schedule_time_", () -> issueCustomField.buildScheduleTime("schedule_time_", "status_")));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyleDefault.getRowString2("预计工时", "duration_"));
                // The child count is colored only when the task is not 已关闭, has zero children and
                // has a warn_color_. For example, an open task with child 0 and warn_color_ "red"
                // shows a bold red 0, while child 2 shows plain 2.
                block6.slot1(chunkStyleCommon.getCustomRowString("下级数", "child", () -> {
                    DataRow currentRow = searchData.current();
                    int value = currentRow.getInt("child");
                    if (currentRow.getEnum("status_", IssueApplyTotalEntity.ApplyStatusEnum.class) != IssueApplyTotalEntity.ApplyStatusEnum.已关闭
                            && value == 0 && currentRow.hasValue("warn_color_")) {
                        String color = currentRow.getString("warn_color_");
                        return String.format("<div style='color: %s;font-weight: 600;'>%s</div>", color, value);
                    }
                    return String.valueOf(value);
                }));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                // The column label for need_finish is the status map's name for 已上线, and the next
                // column adds "进度" to it.
                block7.slot0(chunkStyleDefault.getRowString2(issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal())), "need_finish"));
                block7.slot1(chunkStyleCommon.getCustomRowString(String.format("%s进度", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "need_percent", () -> {
                    // A percent of 0 or less shows blank, and 45 shows "45%".
                    int percent = searchData.getInt("need_percent");
                    if (percent > 0) {
                        return percent + "%";
                    }
                    return "";
                }));

            } else {// 电脑端 使用全行多列形式显示数据
                // PC grid. The fixed template id lets grid.loadConfig and the config dialog link
                // address the same saved column layout.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.strict(false);
                grid.templateId("FrmIssueApply.execute_grid_");
                SsrGridStyleDefault gridStyleDefault = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.dataSet(searchData);
                grid.addBlock(gridStyleDefault.getIt("序", 3));
                grid.addBlock(gridStyleCommon.getCustomString("标记", "apply_no_", () -> markFieldBuilder.build(searchData.current()), 5));
                // The parent task number links to its modify page in a new tab.
                grid.addBlock(gridStyleDefault.getString("上级任务号", "parent_", 5)
                        .url(() -> new UrlRecord().setSite("FrmIssueApply.modify")
                                .putParam("applyNo", searchData.getString("parent_")).getUrl())).option("_target", "_blank");
                // Same task-number markup as the phone card: a classify tag followed by the link,
                // or empty when there is no number.
                grid.addBlock(gridStyleCommon.getCustomString("任务号", "apply_no_", () -> {
                    if (Utils.isEmpty(searchData.getString("apply_no_")))
                        return "";
                    UIUrl url = new UIUrl(null);
                    url.setText(searchData.getString("apply_no_")).setSite("FrmIssueApply.modify")
                            .putParam("applyNo", searchData.getString("apply_no_"));
                    UISpan span = new UISpan(null);
                    if (!Utils.isEmpty(searchData.getString("apply_classify_"))) {
                        span.setText("[" + searchData.getString("apply_classify_") + "]");
                    }
                    return span.toString() + " " + url.toString();
                }, 5));
                grid.addBlock(gridStyleDefault.getString("紧急程度", "urgency_", 2).align(AlginEnum.center));
                // type_ is numeric, and toList maps it to the ApplyTaskTypeEnum constant names for
                // display.
                grid.addBlock(gridStyleDefault.getNumber("类型", "type_", 3).toList(IssueApplyDetailEntity.ApplyTaskTypeEnum.values()).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("优先级", "level_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("提报人", "apply_user_", () -> String.join("-", searchData.getString("apply_dept_"),searchData.getString("apply_user_")), 6));
                grid.addBlock(gridStyleDefault.getString("项目", "proName_", 4).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("标题", "title_", () -> {
                    DataRow currentRow = searchData.current();
                    if (currentRow.getBoolean("recurring_")) {
                        return String.format("<div style='color: red;font-weight: 600;' title='重复出现'>%s</div>",
                                HtmlUtils.htmlEscape(currentRow.getString("title_")));
                    }
                    return HtmlUtils.htmlEscape(currentRow.getString("title_"));
                }, 24, AlginEnum.left.name()));
                grid.addBlock(gridStyleDefault.getString("责任部门", "duty_dept__name", 4).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("责任人", "duty_name_", 4)).display(ViewDisplay.默认隐藏.ordinal());
                // Same updateStatus link as on phones. Its absolute positioning stretches the
                // anchor over the whole cell, so a click anywhere in the cell triggers it.
                grid.addBlock(gridStyleCommon.getCustomString("任务状态", "status_", () -> {
                    String status = searchData.getString("status_");
                    return String.format("<a href='javascript:updateStatus(\"%s\", \"%s\",\"%s\",\"%s\")' style='position: absolute;top:0;left:0;right:0;bottom:0;display:flex;align-items:center;justify-content:center;'>%s</a>",
                            searchData.getString("apply_no_"), status,
                            searchData.getString("project_key_"),
                            searchData.getString("project_value_"),
                            issueApplyStatusMap.get(status));
                }, 4, AlginEnum.center.name()));
                grid.addBlock(gridStyleDefault.getString("提报时间", "apply_date_", 6).align(AlginEnum.center)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleDefault.getString("实际完成", "practical_time_", 6).align(AlginEnum.center)).display(ViewDisplay.默认隐藏.ordinal());
                // Same schedule formatting as the phone card, so both clients show one
                // presentation.
                grid.addBlock(gridStyleCommon.getCustomString("预计完成", "schedule_time_", () -> issueCustomField.buildScheduleTime("schedule_time_", "status_"), 6));
                grid.addBlock(gridStyleDefault.getString("预计工时", "duration_", 4));
                grid.addBlock(gridStyleCommon.getCustomString("下级数", "child", () -> {
                    DataRow currentRow = searchData.current();
                    int value = currentRow.getInt("child");
                    if (currentRow.getEnum("status_", IssueApplyTotalEntity.ApplyStatusEnum.class) != IssueApplyTotalEntity.ApplyStatusEnum.已关闭
                            && value == 0 && currentRow.hasValue("warn_color_")) {
                        String color = currentRow.getString("warn_color_");
                        return String.format("<div style='color: %s;font-weight: 600;'>%s</div>", color, value);
                    }
                    return String.valueOf(value);
                }, 4));
                grid.addBlock(gridStyleDefault.getString(issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal())), "need_finish", 4).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString(String.format("%s进度", issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "need_percent", () -> {
                    int percent = searchData.getInt("need_percent");
                    if (percent > 0) {
                        return percent + "%";
                    }
                    return "";
                }, 4));
                grid.addBlock(gridStyleDefault.getString("备注", "remark_", 6)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleDefault.getString("复核人", "recheck_user_name_", 4)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleDefault.getString("结案人", "auditor_name_", 4)).display(ViewDisplay.默认隐藏.ordinal());
                // The creator cell puts the name and create date on two lines. The column starts
                // hidden.
                grid.addBlock(gridStyleCommon.getCustomString("创建人", "create_user_", () -> String.format("%s</br>%s", searchData.getString("create_user_name_"), searchData.getString("create_date_")), 6))
                        .display(ViewDisplay.默认隐藏.ordinal());
                // Operations column: 内容 opens the task's modify page and 跟踪 opens
                // trackIssueByApplyNo for it, both in new tabs.
                grid.addBlock(gridStyleCommon.getCustomString("操作", "opera", () -> {
                    String url = UrlRecord.builder("FrmIssueApply.trackIssueByApplyNo")
                            .put("apply_no_", searchData.getString("apply_no_")).build().getUrl();
                    String url2 = UrlRecord.builder("FrmIssueApply.modify")
                            .put("applyNo", searchData.getString("apply_no_")).build().getUrl();
                    return String.format("<a href='%s' target='_blank'>内容</a> | <a href='%s' target='_blank'>跟踪</a>", url2, url);
                }, 5));
                // The saved config is loaded after all columns exist. The config link uses
                // grid.templateId(), so it edits this grid's layout.
                grid.loadConfig(this);
                sheet1.addUrl(UrlRecord.create(String.format("javascript:showSsrConfigDialog('%s');", grid.templateId()), "表格配置"));
            }
            // The one-shot message, for example one left by another page of this form, is shown
            // once and then cleared from the buffer.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            // Closes the buffer on every exit from the try, including the early return after a
            // failed search.
            buff.close();
        }
    }

    /**
     * Create-task page. On first display it prefills from a parent task or from defaults. When
     * posted with opera=save it calls the append service and redirects to the new task's modify
     * page.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssueApplyModify.css");
        page.addScriptFile("js/FrmIssueApply.js");
        // Uses the ".modify" buffer, so the "保存成功" message left here appears on the modify page
        // after the redirect.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".modify");
        try {
            // A parent parameter means this is a child task, which changes the back link and the
            // prefill.
            String parent = getRequest().getParameter("parent");
            //左上角头部信息设置
            UIHeader header = page.getHeader();
            // The back link goes to the parent's content page for a child task, and to the task
            // list otherwise.
            if (Utils.isNotEmpty(parent)) {
                header.addLeftMenu("FrmIssueApply.modify?applyNo=" + parent, "任务内容");
            } else {
                header.addLeftMenu("FrmIssueApply", "工作任务管理");
            }
            header.setPageTitle("增加任务");
            DataRow dataRow = new DataRow();
            // For a child task, the parent's project, title, responsible dept and user, submitter,
            // urgency and type are copied into the new row.
            if (Utils.isNotEmpty(parent)) {
                // The parent is downloaded by apply_no_. If that fails, the message is shown and
                // no form is built.
                ServiceSign svr = AdminServices.SvrIssueApplyTotalBase.download
                        .callRemote(new CenterToken(this), DataRow.of("apply_no_", parent));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                dataRow.setValue("pro_name_", dataOut.getValue("pro_name_"));
                dataRow.setValue("project_", dataOut.getValue("project_"));
                dataRow.setValue("title_", dataOut.getValue("title_"));
                dataRow.setValue("duty_dept_", dataOut.getValue("duty_dept_"));
                dataRow.setValue("duty_dept_name_", dataOut.getValue("duty_dept_name_"));
                dataRow.setValue("duty_user_", dataOut.getValue("duty_user_"));
                dataRow.setValue("duty_user_name_", dataOut.getValue("duty_user_name_"));
                dataRow.setValue("apply_user_", dataOut.getValue("apply_user_"));
                dataRow.setValue("urgency_", dataOut.getValue("urgency_"));
                dataRow.setValue("type_", dataOut.getValue("type_"));

            } else {
                // Defaults for a top-level task: urgency B, the session user as submitter and type
                // 需求.
                dataRow.setValue("urgency_", IssueApplyTotalEntity.ApplyTaskLevel.B.name());
                dataRow.setValue("apply_user_", getSession().getUserName());
                dataRow.setValue("type_", IssueApplyDetailEntity.ApplyTaskTypeEnum.需求);
            }
            // The form posts back to append with the prefilled row as its record.
            UIFormVertical form = page.createForm();
            form.setAction("FrmIssueApply.append");
            form.setRecord(dataRow);
            form.setCssClass("modify");
            // parent_ is set on the form's current record after setRecord, so the parent number is
            // part of what gets submitted and saved.
            form.current().setValue("parent_", parent);
            // The save button submits the form with opera "save", which is the value checked
            // further down.
            page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            new StringField(form, "上级任务号", "parent_").setReadonly(true);
            new StringField(form, "项目", "pro_name_")//
                    .setDialog("showIssueProjectDialog", "project_")//
                    .setReadonly(true).setRequired(true).setShowStar(true);
            new StringField(form, "项目", "project_").setHidden(true);
            new TextAreaField(form, "标题", "title_")//
                    .setRows(3).setPlaceholder("请输入标题").setRequired(true).setShowStar(true);

            // The responsible dept and person use code-and-name pickers, with their name fields
            // set so both halves are filled from the dialog.
            new CodeNameField(form, "责任部门", "duty_dept_")//
                    .setNameField("duty_dept_name_")//
                    .setDialog("showDepartmentDialog").setRequired(true).setShowStar(true).readonly();
            new CodeNameField(form, "责任人", "duty_user_")//
                    .setNameField("duty_user_name_")//
                    .setDialog(DialogConfig.showsalesmanDialog()).readonly();
            new TextAreaField(form, "详情描述", "description_").setRows(3).setPlaceholder("请输入详情描述");
            new StringField(form, "提报人", "apply_user_").setRequired(true).setShowStar(true);
            new OptionField(form, "紧急程度", "urgency_").copyValues(IssueApplyTotalEntity.ApplyTaskLevel.getMap());
            new OptionField(form, "任务类型", "type_").copyValues(IssueApplyDetailEntity.ApplyTaskTypeEnum.values()).setRequired(true).setShowStar(true);
            new StringField(form, "备注", "remark_");
            new BooleanField(form, "重复出现", "recurring_");
            // readAll copies the posted values over the prefill, so a save sends what the user
            // entered.
            form.readAll();
            // Only a post with opera=save calls the service. Plain loads just render the form.
            if ("save".equals(getRequest().getParameter("opera"))) {
                // 编辑完成后保存工单 信息
                ServiceSign svr = AdminServices.SvrIssueApply.append.callRemote(new CenterToken(this), form.current());
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                // The message goes into the buffer before the redirect, because the modify page
                // reads and clears it.
                buff.setValue("msg", "保存成功");
                // The service returns the new task number in apply_no_, which becomes the applyNo
                // of the redirect.
                String applyNo = svr.dataOut().getString("apply_no_");
                return new RedirectPage(this).setUrl("FrmIssueApply.modify").put("applyNo", applyNo);
            }
            // Shows and clears any pending message when the form is displayed without saving.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            // The buffer is closed whether the method returns the page or a redirect.
            buff.close();
        }

    }

    // 任务内容
    public IPage modify() {
        // Task content page. It loads the task and its child rows, shows attachment and QR links,
        // and builds an edit form with per-user editability rules. It adds a status-history grid
        // and a child-task grid, and on opera=save sends the edited row to modifyApply and
        // redirects back here.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueMine.js");
        page.addCssFile("css/FrmIssueApplyModify.css");
        if (!isPhone())
            page.addCssFile("css/FrmIssueApplyModify-pc.css");
        page.addScriptFile("js/FrmIssueApply.js");
        page.addCssFile("css/FrmIssue.css");
        page.addScriptFile("js/clipboard.min.js");
        page.addScriptFile("js/ckeditor/ckeditor.js");
        // The help lines state this page's own delay thresholds: yellow at 36 hours and red at 42
        // hours, the same values the child-count colors below use.
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("任务分析延误");
        help.addLine("黄色：延误36小时");
        help.addLine("红色：延误42小时");
        // Also decides whether the auditor field gets a picker dialog.
        boolean hasApplyTotal = IssueApplyProcVerify.hasApplyTotal(this);
        // Shares the ".modify" buffer with append and audit. Their messages and the last applyNo
        // show up here.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".modify");
        try {
            // The task number is taken through the buffer. audit redirects here without an applyNo
            // parameter.
            String applyNo = page.getValue(buff, "applyNo");
            //通过编码选择正确的内容
            ServiceSign svr1 = AdminServices.SvrIssueApply.downloadAllApply
                    .callRemote(new CenterToken(this), DataRow.of("apply_no_", applyNo));
            // On failure the message comes from the result set, and nothing else is built.
            if (svr1.isFail()) {
                page.setMessage(svr1.dataOut().message());
                return page;
            }
            // The head row is the task itself, and the body rows are its child tasks, which feed
            // the child grid.
            DataSet dataOut = svr1.dataOut();
            DataRow headOut = dataOut.head();
            //左上角header内容
            UIHeader header = page.getHeader();
            // Child tasks link back to their parent's content page, and top-level tasks link back
            // to the list.
            if (headOut.hasValue("parent_")) {
                header.addLeftMenu("FrmIssueApply.modify?applyNo=" + headOut.getString("parent_"), "任务内容");
            } else {
                header.addLeftMenu("FrmIssueApply", "工作任务管理");
            }
            header.setPageTitle("内容");
            // The creator or a super user may pick the recheck person and toggle whether recheck
            // is required.
            boolean isCreatedUser = getUserCode().equals(headOut.getString("create_user_")) || isSuperUser();
            // The creation time is listed in the basic-info section together with the submitter
            // dept and the create and update users.
            Datetime createDate = headOut.getDatetime("create_time_");
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本信息");
            section.addLine("提报企业：%s", headOut.getString("apply_dept_"));
            //显示创建人名称
            section.addLine("建档人员：%s", headOut.getString("AppUser_"));
            section.addLine("建档时间：%s", createDate);
            section.addLine("更新人员：%s", headOut.getString("UpdateUser_"));
            section.addLine("更新时间：%s", headOut.getDatetime("update_time_"));
            //设置文档数量
            ServiceSign attachSvr = AdminServices.SvrIssueAttachment.download
                    .callRemote(new CenterToken(this), DataRow.of("issue_", applyNo));
            if (attachSvr.isFail(page::setMessage)) {
                return page;
            }
            // The attachment count is the number of rows registered for this task and is shown in
            // red in the link text.
            int attachmentCnt = attachSvr.dataOut().size();
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // The attachment link opens the upload page for this task in a new tab.
            sheetUrl.addUrl()
                    .setName(String.format("查看附件(<span style='color: red'>%d</span>)", attachmentCnt))
                    .setSite("FrmIssueApply.upload")
                    .putParam("applyNo", applyNo)
                    .setTarget("_blank");
            //二维码设置
            DataSet qrSet = AdminServices.SvrQRCode.search
                    .callRemote(new CenterToken(this), DataRow.of("class_", this.getClass().getSimpleName() + ".parsingQRCode",
                            "like_data_", applyNo, "status_", QRCodeEntity.QRStatus.启用, "is_long_", true))
                    .dataOut();
            // The label depends on whether the search found an enabled, long-lived QR code whose
            // data contains this task number: generate when none exists, view otherwise. Both go
            // to getQRCode.
            sheetUrl.addUrl()
                    .setName(qrSet.eof() ? "生成任务码" : "查看任务码")
                    .setSite("FrmIssueApply.getQRCode")
                    .putParam("applyNo", applyNo);

            // 项目对应的任务状态
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus
                    .getProjectStatusMap(this, headOut.getString("project_"));
            // The form binds to the head row. Its id doubles as the search-waiting element id.
            UIFormVertical form = page.createForm();
            form.setCSSClass("modify");
            form.setRecord(headOut);
            form.setId("search");
            // Tells the page which form element the waiting indicator belongs to.
            page.setSearchWaitingId(form.getId());
            new StringField(form, "class_", "class_").setHidden(true);
            new StringField(form, "审核状态", "isAgree_").setHidden(true);
            new StringField(form, "上级任务号", "parent_").setReadonly(true);
            new StringField(form, "任务号", "apply_no_").setReadonly(true);
            new StringField(form, "任务分类", "apply_classify_").setReadonly(true);
            new StringField(form, "标题", "title_").setPlaceholder("请输入标题");
            // The script below calls initDescription with 205 when the task is flagged neither
            // apply_ nor requirement_, and with 100 otherwise.
            new TextAreaField(form, "详情描述", "description_").setRows(4).setPlaceholder("请输入详情描述");
            //更新任务描述
            page.addScriptCode(text -> text.println("initDescription(\"%s\");",
                    !headOut.getBoolean("apply_")
                            && !headOut.getBoolean("requirement_") ? 205 : 100));
            // The status choices come from the project-specific status map, not the default one.
            new IssueStatusField(form, "任务状态", "status_", applyNo).copyValues(issueApplyStatusMap);
            //更新任务状态显示列宽
            page.addScriptCode(text -> text.print("widthStyle('status_');"));
            new StringField(form, "提报时间", "apply_date_").setReadonly(true)
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Dates are read-only here and must match yyyy-MM-dd.
            new DateField(form, "预计完成", "schedule_time_").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new DateField(form, "实际完成", "practical_time_").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "项目", "proName_")//
                    .setDialog("showIssueProjectDialog", "project_").setReadonly(true);
            new StringField(form, "项目", "project_").setHidden(true);
            new CodeNameField(form, "责任部门", "duty_dept_")//
                    .setDialog("showDepartmentDialog").readonly();
            new DoubleField(form, "预计工时", "duration_");
            new OptionField(form, "任务类型", "type_").copyValues(IssueApplyDetailEntity.ApplyTaskTypeEnum.values());
            new OptionField(form, "优先级", "level_").copyValues(IssueApplyTotalEntity.ApplyTaskLevel.getMap());
            // 审核意见
            AbstractField rsfd = new StringField(form, "审批意见", "reason_");
            if(headOut.getString("reason_").isEmpty()){
                rsfd.setHidden(true);
            }
            else
                rsfd.setReadonly(true);
            new StringField(form, "提报人", "apply_user_");
            // 增加对复核人员的设置
            CodeNameField recheckUser = new CodeNameField(form, "复核人员", "recheck_user_");
            // Only the creator or a super user gets the picker, and everyone else sees the field
            // without a dialog.
            if (isCreatedUser)
                recheckUser.setDialog(DialogConfig.showsalesmanDialog());
            //添加责任人
            new CodeNameField(form, "责任人", "duty_user_")//
                    .setDialog(DialogConfig.showsalesmanDialog());
            // 增加对结案人员的设置
            CodeNameField auditor = new CodeNameField(form, "结案人员", "auditor_");
            // The auditor picker follows the same check that grants the add button on the list.
            if (hasApplyTotal)
                auditor.setDialog(DialogConfig.showsalesmanDialog());

            new BooleanField(form, "重复出现", "recurring_");
            // The required-recheck flag can be changed only by the creator or a super user.
            new BooleanField(form, "复核人员是否必填", "required_recheck_").setReadonly(!isCreatedUser);
            // The three mark flags type1_, type2_ and type3_ set the star, moon and sun checks of
            // the mark field.
            IssueMarkField issueMark = new IssueMarkField(form, "标记", "types_", applyNo);
            issueMark.setStarCheck(headOut.getBoolean("type1_"));
            issueMark.setMoonCheck(headOut.getBoolean("type2_"));
            issueMark.setSunCheck(headOut.getBoolean("type3_"));
            new StringField(form, "备注", "remark_").setHidden(true);
            // Records with no urgency default to B, the same default append uses.
            if (!form.current().hasValue("urgency_"))
                form.current().setValue("urgency_", IssueApplyTotalEntity.ApplyTaskLevel.B.name());
            page.addScriptFile("js/applyModify.js");
            page.addScriptCode(text -> text.println("trPosition();"));

            // Tasks flagged requirement_ have their child rows marked as 任务, and all others as 需求.
            IssueApplyFlowEntity.IssueApplyTypeEnum issueApplyTypeEnum = IssueApplyFlowEntity.IssueApplyTypeEnum.需求;
            if (headOut.getBoolean("requirement_"))
                issueApplyTypeEnum = IssueApplyFlowEntity.IssueApplyTypeEnum.任务;
            // The key function reads apply_no_ from each record passed in by the child grid.
            IssueMarkFieldBuilder markFieldBuilder = new IssueMarkFieldBuilder(issueApplyTypeEnum, (record) -> record.getString("apply_no_"));
            IssueCustomField issueCustomField = new IssueCustomField(dataOut);
            //底部按钮
            UIFooter bottom = page.getFooter();
            bottom.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            // The status log is queried by task number, and by the creating corp when the head row
            // names one.
            DataRow logRow = new DataRow().setValue("apply_no_", applyNo);
            if (headOut.hasValue("create_corp_no_"))
                logRow.setValue("corp_no_", headOut.getString("create_corp_no_"));
            // The result is used without checking for failure. A failed call is treated like an
            // empty set.
            DataSet statusLogSet = AdminServices.SvrIssueApplyTotalLog.searchStatusLog.callRemote(new CenterToken(this), logRow).dataOut();
            //显示任务处理历史进程
            if (!statusLogSet.eof()) {
                DataGrid grid = new DataGrid(page.getContent());
                grid.setDataSet(statusLogSet);
                DateTimeField col1 = new DateTimeField(grid, "处理时间", "change_time_", 4);
                col1.createText((ds, html) -> {
                    Datetime datetime = ds.getDatetime("change_time_");
                    // Shows only the time for changes made on today's month-day, and the date
                    // otherwise. The second span holds the full timestamp.
                    html.println("<div class='hoverBox'><span>%s</span><span>%s</span></div>", datetime.getMonthDay().equals(new Datetime().getMonthDay()) ? datetime.getTime() : datetime.getDate(), datetime.toString());
                });
                AbstractField col2 = new StringField(grid, "处理进度", "content_", 4).setAlign("center");
                AbstractField col3 = new StringField(grid, "操作人员", "change_user_", 3).setAlign("center");
                StringField col4 = new StringField(grid, "备注", "remark_", 10);
                // On phones each history column gets its own table line. On PC the grid keeps its
                // default row layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
            }
            //显示下级任务历史进程
            if (!dataOut.eof()) {
                // Child-task grid over the body rows of the downloaded set. It is skipped when the
                // task has no children.
                DataGrid grid = new DataGrid(page.getContent());
                grid.setDataSet(dataOut);
                AbstractField it = new ItField(grid).setShortName("").setAlign("center");
                AbstractField mark = new StringField(grid, "标记", "mark_", 3).createText((ds, html) -> html.print(markFieldBuilder.build(ds))).setAlign(AlignEnum.Center.name());
                AbstractField level = new StringField(grid, "优先级", "level_", 2).setAlign("center");
                AbstractField fdType = new StringField(grid, "类型", "type_name", 2).setAlign("center");
                AbstractField col2 = new StringField(grid, "标题", "title_", 13).setShortName("");
                // The status name is green when it equals the 已关闭 constant name and black
                // otherwise.
                AbstractField fdStatus = new StringField(grid, "状态", "status_name", 2).setAlign("center").createText((ds, html) -> {
                    String color = "black";
                    String statusName = issueApplyStatusMap.get(ds.getString("status_"));
                    if (IssueApplyTotalEntity.ApplyStatusEnum.已关闭.name().equals(statusName))
                        color = "green";
                    html.print("<font style='color: %s;'>%s</font>", color, statusName);
                });
                // Prints "dept-user" when both are present, and otherwise whichever parts exist,
                // concatenated.
                AbstractField bringUser = new StringField(grid, "提报人员", "apply_user_", 3).createText((ds, html) -> {
                    if (ds.hasValue("apply_dept_") && ds.hasValue("apply_user_")) {
                        html.print(String.join("-", ds.getString("apply_dept_"), ds.getString("apply_user_")));
                    } else {
                        html.print(ds.getString("apply_dept_")).print(ds.getString("apply_user_"));
                    }
                });
                AbstractField fdRemark = new StringField(grid, "备注", "remark_", 5);
                // The schedule cell delegates to IssueCustomField bound to the same downloaded
                // set.
                AbstractField scheduleTime = new DateField(grid, "预计完成", "schedule_time_", 4).createText((ds, html) -> {
                    html.print(issueCustomField.buildScheduleTime("schedule_time_", "status_"));
                });
                AbstractField duration = new StringField(grid, "预计工时", "duration_", 3);
                // Prints only for child rows whose mapped status is not 已关闭, and only when the
                // parent head has review_time_. Otherwise the cell stays empty.
                AbstractField fdNum = new DoubleField(grid, "下级数", "issue_num_", 2).createText((ds, html) -> {
                    if (!IssueApplyTotalEntity.ApplyStatusEnum.已关闭.name().equals(issueApplyStatusMap.get(ds.getString("status_")))
                            && headOut.hasValue("review_time_")) {
                        Datetime reviewTime = headOut.getDatetime("review_time_");
                        // Hours elapsed since the head's review time, so every child row gets the
                        // same color.
                        int hour = new Datetime().subtract(Datetime.DateType.Hour, reviewTime);
                        String color = "";
                        // 42 hours or more is red, 36 to 41 is gold, and under 36 gets no color.
                        // For example, 40 hours gives gold.
                        if (hour >= 42)
                            color = "red";
                        else if (hour >= 36)
                            color = "gold";
                        html.print("<div style='color: %s;font-weight: 600;'>%s</div>", color, dataOut.getInt("issue_num_"));
                    }
                });
                //增加上线进度指示
                AbstractField col8 = new StringField(grid, issueApplyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal())), "finish", 2).setAlign("center");//已上线
                // The online-count and progress columns are centered and paired together on
                // phones.
                AbstractField col6 = new DoubleField(grid, "进度%", "percent", 2).setAlign("center");
                //增加BBS查询链接
                AbstractField bbsId = new StringField(grid, "BBS编号", "bbs_id_", 3).createUrl((ds, url) -> {
                    url.setSite("http://bbs.example/forum.php")
                            .putParam("mod", "viewthread")
                            .putParam("tid", ds.getString("bbs_id_"))
                            .setTarget("_blank");
                });
                //增加显示跟踪人名
                AbstractField assigneeName = new StringField(grid, "责任人员", "duty_user_name", 3).setAlign("center");
                // Operations open the child task's content and attachment pages in new tabs.
                AbstractField fdDetail = new OperaField(grid, "操作", 6).setShortName("").createText((ds, html) -> {
                    UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                            .put("applyNo", ds.getString("apply_no_")).build();
                    UrlRecord url3 = UrlRecord.builder("FrmIssueApply.upload")
                            .put("applyNo", ds.getString("apply_no_")).build();
                    html.print("<a href='%s' target='_blank'>内容</a>  | <a href='%s' target='_blank'>附件</a>", url.getUrl(), url3.getUrl());
                });
                // Phones stack the columns into labeled lines. On PC an extra line is hidden for
                // rows whose remark_ is empty.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, fdDetail);
                    grid.addLine().addItem(level, fdType).setTable(true);
                    grid.addLine().addItem(fdStatus, duration, fdNum).setTable(true);
                    grid.addLine().addItem(col6, col8).setTable(true);
                    grid.addLine().addItem(bringUser, assigneeName).setTable(true);
                    grid.addLine().addItem(scheduleTime, bbsId).setTable(true);
                    grid.addLine().addItem(fdRemark);
                    grid.addLine().addItem(mark);
                } else {
                    // The callback runs per line before output and shows the line only when the
                    // row's remark is not empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    });
                }
            }
            //根据任务标签增加子任务
            if (headOut.getBoolean("apply_") || headOut.getBoolean("requirement_")) {
                // Only tasks flagged apply_ or requirement_ get the button. It opens append with
                // this task as the parent.
                bottom.addButton("增加子任务", String.format("FrmIssueApply.append?parent=%s", applyNo));
            }
            //获取保存的提交Action
            String opera = form.readAll();
            if ("save".equals(opera)) {
                // The save path starts from the form's current record after readAll has applied
                // the posted values.
                DataRow row = form.current();
                // A status remark sent with the post replaces remark_ in the saved row.
                String remark = getRequest().getParameter("status_remark_");
                if (!Utils.isEmpty(remark)) {
                    row.setValue("remark_", remark);
                }
                //调用保存修改的任务工单接口
                ServiceSign svr = AdminServices.SvrIssueApply.modifyApply.callRemote(new CenterToken(this), row);
                // On failure the page is shown with the message and no redirect happens.
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                // A message returned by the service takes priority over the default success text.
                if (!Utils.isEmpty(svr.message())) {
                    buff.setValue("msg", svr.message());
                } else
                    buff.setValue("msg", "保存成功");
                // Redirecting after the save reloads the task, so the page shows the stored values
                // and the buffered message.
                return new RedirectPage(this).setUrl("FrmIssueApply.modify").put("applyNo", applyNo);
            }
            // Shows and clears a message left by a save, append or audit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        } finally {
            buff.close();
        }
    }

    // 需求内容审核
    public IPage audit() {
        // Sends the audit decision, status, task number and reason from the request straight to
        // the audit service. It records a result message in the ".modify" buffer and redirects to
        // the modify page, which reopens the task through that buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".modify")) {
            // All four values are raw request parameters. A missing one is passed along as null in
            // the row.
            ServiceSign svr = AdminServices.SvrIssueApply.audit
                    .callRemote(new CenterToken(this),
                            DataRow.of("isAgree_", getRequest().getParameter("isAgree_"), "status_",
                                    getRequest().getParameter("status_"), "apply_no_",
                                    getRequest().getParameter("apply_no_"), "reason_",
                                    getRequest().getParameter("reason_")));
            // A failed audit only sets the message, and the redirect still happens.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else if ("1".equals(getRequest().getParameter("isAgree_"))
                    && "2".equals(getRequest().getParameter("status_"))) {
                buff.setValue("msg", "处理完成，已自动生成任务！");
            } else
                buff.setValue("msg", "处理完成！");
            // No applyNo is added to the redirect. The modify page gets it through the shared
            // buffer.
            return new RedirectPage(this, "FrmIssueApply.modify");
        }
    }

    // 上传附件
    public IPage upload() {
        // Attachment page for one task: an upload form posting to uploadFile, then a grid of
        // registered attachments with view, download and delete links.
        Vine012Upload page = new Vine012Upload(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("上传附件");
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("上传任务相关附件：图片、pdf等");
        // Sets up the image viewer on the grid and stops clicks on .imgGridClass icons from
        // bubbling up to it.
        page.addScriptCode(html -> {
            html.println("$('#grid').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });
        // Shares the ".upload" buffer with uploadFile and deleteFile, which leave their result
        // messages there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".upload")) {
            // The task number comes through the buffer, so redirects back here without applyNo
            // still show the last task.
            String applyNo = page.getValue(buff, "applyNo");
            // 初始化表单
            UploadView upload = page.createUploadView(buff);
            upload.setAction("FrmIssueApply.uploadFile");
            new StringField(upload, "applyit", "apply_no_").setHidden(true);
            new CustomUploadField(upload, "附件", "ARFile");
            upload.setRecord(DataRow.of("apply_no_", applyNo));
            new ButtonField(upload.getButtons(), "上传", "submit", "upload");
            // readAll applies the request to the upload view before the grid is built.
            upload.readAll();
            // 查询附件列表
            ServiceSign attachSvr = AdminServices.SvrIssueAttachment.download
                    .callRemote(new CenterToken(this), DataRow.of("issue_", applyNo));
            // When listing fails, the page shows the service message and no grid.
            if (attachSvr.isFail()) {
                return page.setMessage(attachSvr.dataOut().message());
            }
            // One grid row per attachment registered for the task.
            DataGrid grid = page.createGrid(page.getContent(), attachSvr.dataOut());
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "文件名", "file_name_", 10);
            // The file name links to the stored object only when GridFS finds it by object_url_.
            // It opens in a new tab either way.
            col1.createUrl((ds, url) -> {
                String ossFile = ds.getString("object_url_");
                Optional<GridFSFile> fsFile = MongoOSS.findByName(ossFile);
                fsFile.ifPresent(file -> url.setSite(String.format("%s/%s", ObvoroOss.host(), file.getFilename())));
                url.setTarget("_blank");
            });
            StringField fileType = new StringField(grid, "文件类型", "imageBox", 8);
            // The icon is chosen from the GridFS file name and becomes the empty path when the
            // object is missing.
            fileType.createText((data, html) -> {
                String ossFile = data.getString("object_url_");
                String ossPath = "";
                Optional<GridFSFile> fsFile = MongoOSS.findByName(ossFile);
                if (fsFile.isPresent())
                    ossPath = String.format("%s/%s", ObvoroOss.host(), fsFile.get().getFilename());
                String imgGridClass = "imgGridClass";
                String iconString = "<img style='max-height:1.25rem;' src=%s class=%s>";
                // Image files get an empty class, so the click-stopping handler above is not
                // attached to them.
                if (FileIcon.isImage(ossPath)) {
                    imgGridClass = "";
                }
                String icon = FileIcon.getIcon(ossPath);
                html.print(iconString, icon, imgGridClass);

            });

            DoubleField col3 = new DoubleField(grid, "文件大小", "file_size_", 4);
            new StringField(grid, "上传者", "create_user_", 4).setAlign("center");
            DateTimeField col4 = new DateTimeField(grid, "上传时间", "upload_time_");

            // The download link passes fileName, issueCode and objectUrl, which download checks
            // against the registered attachments.
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("").setValue("下载");
            opera1.createUrl((ds, url) -> {
                url.setSite("FrmIssueApply.download");
                url.putParam("fileName", ds.getString("file_name_"));
                url.putParam("issueCode", ds.getString("issue_code_"));
                url.putParam("objectUrl", ds.getString("object_url_"));
            });

            // The delete link passes the same three values, checked the same way by deleteFile.
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue("删除");
            opera2.createUrl((ds, url) -> {
                url.setSite("FrmIssueApply.deleteFile");
                url.putParam("fileName", ds.getString("file_name_"));
                url.putParam("issueCode", ds.getString("issue_code_"));
                url.putParam("objectUrl", ds.getString("object_url_"));
            });
            // On phones the columns are packed into two lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            // Shows and clears the message left by uploadFile or deleteFile.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    // 上传操作
    public IPage uploadFile() throws IOException, FileUploadException, DataValidateException {
        // Parses the multipart post, stores each ARFile part in GridFS under a new random name,
        // and registers it with the attachment service. Each outcome is reported through the
        // ".upload" buffer on a redirect to the upload page.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Parts up to 5 × 1024 = 5120 bytes stay in memory, and larger ones go to temporary disk
        // files.
        factory.setSizeThreshold(5 * 1024);
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Part headers, including file names, are decoded as ISO-8859-1.
        upload.setHeaderEncoding(StandardCharsets.ISO_8859_1.name());
        List<FileItem> uploadFiles = upload.parseRequest(this.getRequest());
        // Groups the parts by form field name, so apply_no_ and ARFile can be looked up directly.
        Map<String, List<FileItem>> map = uploadFiles.stream().collect(Collectors.groupingBy(FileItem::getFieldName));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".upload")) {
            // Without an apply_no_ part there is no task to return to, so the redirect carries no
            // applyNo.
            if (!map.containsKey("apply_no_")) {
                buff.setValue("msg", "任务号不允许为空");
                return new RedirectPage(this).setUrl("FrmIssueApply.upload");
            }
            // Takes the string value of the first apply_no_ part. An empty list or blank value
            // gives "".
            String applyNo = Optional.ofNullable(map.get("apply_no_")).filter(v -> !Utils.isEmpty(v)).map(v -> v.get(0))
                    .map(FileItem::getString).orElse("");
            if (Utils.isEmpty(applyNo)) {
                buff.setValue("msg", "任务号不允许为空");
                return new RedirectPage(this).setUrl("FrmIssueApply.upload");
            }
            // A missing or empty ARFile list redirects back to the task with a prompt to choose a
            // file.
            List<FileItem> fileList = map.get("ARFile");
            if (Utils.isEmpty(fileList)) {
                buff.setValue("msg", "请先选择需要上传的附件！");
                return new RedirectPage(this).setUrl("FrmIssueApply.upload").put("applyNo", applyNo);
            }
            // Files are processed in order. A failure stops the loop, and the files already
            // handled stay stored and registered.
            for (FileItem file : fileList) {
                // The name is lowercased before use. A part with no name, from an empty file
                // input, is rejected.
                String fileName = file.getName().toLowerCase();
                if (Utils.isEmpty(fileName)) {
                    buff.setValue("msg", "请先选择需要上传的附件！");
                    return new RedirectPage(this).setUrl("FrmIssueApply.upload").put("applyNo", applyNo);
                }
                // 保留原扩展名，无扩展名时不加后缀
                int dotIndex = fileName.lastIndexOf(".");
                // Only the last extension of the original name is kept. For example, "Report.PDF"
                // becomes "report.pdf" and then the random number plus ".pdf", while "notes" gets
                // just the random number. The registered file_name_ is this new name.
                fileName = Utils.getNumRandom(9) + (dotIndex >= 0 ? fileName.substring(dotIndex) : "");
                // The object key is corp number, then issueApply, then task number, then the new
                // file name.
                String ossFile = String.format("%s/issueApply/%s/%s", getCorpNo(), applyNo, fileName);
                // try-with-resources closes the part stream once GridFS has read it.
                try (InputStream in = file.getInputStream()) {
                    MongoOSS.upload(ossFile, in, null);
                }
                // 登记附件
                DataRow headIn = new DataRow();
                // Registration records the object key, so the link, download and delete code can
                // find the GridFS file later.
                headIn.setValue("corp_no_", getCorpNo());
                headIn.setValue("issue_", applyNo);
                headIn.setValue("object_url_", ossFile);
                headIn.setValue("file_name_", fileName);
                headIn.setValue("file_type_", file.getContentType());
                headIn.setValue("file_size_", file.getSize());
                // Each file is registered right after its upload.
                ServiceSign svr = AdminServices.SvrIssueAttachment.append.callRemote(new CenterToken(this), headIn);
                // A registration failure redirects with the service message.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this).setUrl("FrmIssueApply.upload").put("applyNo", applyNo);
                }
            }
            // Reached only when every file was stored and registered.
            buff.setValue("msg", "附件上传成功！");
            return new RedirectPage(this).setUrl("FrmIssueApply.upload").put("applyNo", applyNo);
        }
    }

    // 下载文件
    public void download() throws IOException, DataQueryException {
        // Streams one attachment. The task number and object key must match a registered
        // attachment, and the object must exist in GridFS. Otherwise a DataQueryException is
        // thrown.
        String fileName = getRequest().getParameter("fileName");
        String issueCode = getRequest().getParameter("issueCode");
        String ossFile = getRequest().getParameter("objectUrl");
        // The object key is looked up among the task's registered attachments before anything is
        // read.
        if (!isIssueAttachment(issueCode, ossFile)) {
            throw new DataQueryException("找不到要下载的文件：" + ossFile);
        }
        // A registered key whose GridFS object is gone gets the same not-found error.
        Optional<GridFSFile> file = MongoOSS.findByName(ossFile);
        if (file.isEmpty()) {
            throw new DataQueryException("找不到要下载的文件：" + ossFile);
        }
        // reset clears anything already buffered in the response before the file headers are set.
        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        // The display name is URL-encoded as UTF-8 for the Content-Disposition header.
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
        // Copies the GridFS file by id into the servlet output stream.
        MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
    }

    // 判断文件是否为该任务登记的附件
    private boolean isIssueAttachment(String issueCode, String objectUrl) {
        // Returns true only when both values are non-empty, the attachment list for issueCode
        // loads, and one of its rows has object_url_ equal to objectUrl. download and deleteFile
        // both check this first.
        if (Utils.isEmpty(issueCode) || Utils.isEmpty(objectUrl))
            return false;
        // The same download service that lists the upload page also provides the list for this
        // check.
        ServiceSign svr = AdminServices.SvrIssueAttachment.download
                .callRemote(new CenterToken(this), DataRow.of("issue_", issueCode));
        if (svr.isFail())
            return false;
        // locate returns whether a matching row exists.
        return svr.dataOut().locate("object_url_", objectUrl);
    }

    // 删除附件
    public IPage deleteFile() {
        // Deletes a registered attachment. The check comes first, then the registration through
        // the attachment service, then the GridFS object. The outcome goes into the ".upload"
        // buffer before redirecting to the upload page for the task.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".upload")) {
            String fileName = getRequest().getParameter("fileName");
            String issueCode = getRequest().getParameter("issueCode");
            String objectUrl = getRequest().getParameter("objectUrl");
            // An unmatched file is reported on this page directly instead of through a redirect.
            if (!isIssueAttachment(issueCode, objectUrl)) {
                page.setMessage("找不到要删除的文件：" + fileName);
                return page;
            }
            try {
                // The registration is deleted by task number and file name.
                ServiceSign deleteSvr = AdminServices.SvrIssueAttachment.delete
                        .callRemote(new CenterToken(this), DataRow.of("issue_", issueCode, "file_name_", fileName));
                if (deleteSvr.isFail()) {
                    page.setMessage(deleteSvr.dataOut().message());
                    return page;
                }
                // The success message is buffered before the GridFS delete. If that delete throws,
                // the catch below replaces the message.
                buff.setValue("msg", fileName + "已删除！");
                // The object is removed only after the service delete succeeds. A failed
                // registration delete returns early and leaves the stored file.
                MongoOSS.delete(objectUrl);
            } catch (Exception e) {
                // Any exception from either delete becomes the buffered message, and the redirect
                // still follows.
                buff.setValue("msg", e.getMessage());
            }
            // The redirect uses issueCode as applyNo, so the upload page reopens the same task.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmIssueApply.upload");
            url.putParam("applyNo", issueCode);
            return new RedirectPage(this, url.getUrl());
        }
    }

    // 依任务跟踪
    public IPage trackIssueByApplyNo() {
        // Tracks one task's moon-marked work. It loads the task, shows its number, level and title
        // read-only, and lists the track records returned by searchTrackIssue for that search row.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmIssueApply.css");
        // Arriving with exec_user_ means the user came from the real-time progress page, so the
        // back link returns there.
        if (!Utils.isEmpty(getRequest().getParameter("exec_user_")))
            header.addLeftMenu("FrmTaskRealTime", "任务实时进度");
        else
            header.addLeftMenu("FrmIssueApply", "工作任务管理");
        header.setPageTitle("依任务号跟踪");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("跟踪每个任务有标“月亮”任务的执行情况");
        section.addLine("当前状态表示该任务目前所处状态");
        section.addLine("完成状态表示该任务取消月亮时的任务状态");
        section.addLine("完成状态在未取消月亮前默认取开始状态");
        // Per-user buffer for this page, closed in the finally block.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".trackIssueByApplyNo");
        try {
            // The search form is created with the buffer so its values persist for this user.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmIssueApply.trackIssueByApplyNo");
            // The task number comes through the buffer, so a reload without the parameter keeps
            // the last task.
            String applyNo = jspPage.getValue(buff, "apply_no_");
            // On failure the message is shown and no grid is built.
            ServiceSign svr = AdminServices.SvrIssueApply.download.callRemote(new CenterToken(this), DataRow.of("apply_no_", applyNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();


            // These values are set on the search row before readAll, and the fields are read-only.
            search.current().setValue("apply_no_", dataOut.getString("apply_no_"));
            search.current().setValue("level_", dataOut.getString("level_"));
            search.current().setValue("title_", dataOut.getString("title_"));
            new StringField(search, "任务号", "apply_no_").setReadonly(true);
            new StringField(search, "任务等级", "level_").setReadonly(true);
            new StringField(search, "任务标题", "title_").setReadonly(true);
            // readAll runs after the fields exist and before the track query, which sends this
            // row.
            search.readAll();
            // The track service gets the search row, which holds the task number, level and title.
            ServiceSign issueSvr = AdminServices.SvrIssueApply.searchTrackIssue
                    .callRemote(new CenterToken(this), search.current());
            if (issueSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet trackData = issueSvr.dataOut();
            // 生成表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), trackData);
            ItField it = new ItField(grid);
            DateTimeField createTime = new DateTimeField(grid, "开始时间", "create_time_");
            StringField col5 = new StringField(grid, "项目", "project_", 5);
            col5.setAlign("center");
            StringField col1 = new StringField(grid, "任务号", "apply_no_", 5);
            col1.setAlign("center").createUrl((ds, url) -> {
                url.setSite("FrmIssueApply.modify");
                url.putParam("applyNo", ds.getString("apply_no_"));
                url.setTarget("_blank");
            });
            AbstractField level = new StringField(grid, "等级", "level_", 2).setAlign("center");
            StringField col2 = new StringField(grid, "任务标题", "title_", 30);
            col2.setShortName("");
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // The three status columns use the default status names in the map's order as their
            // radio choices.
            RadioField col3 = new RadioField(grid, "开始状态", "old_status_", 5);
            col3.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            RadioField currentStatus = new RadioField(grid, "当前状态", "current_status_", 5);
            currentStatus.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            RadioField status = new RadioField(grid, "完成状态", "status_", 5);
            status.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            StringField col4 = new StringField(grid, "执行人", "exec_name_", 5);
            col4.setAlign("center");
            col4.createUrl((ds, url) -> {
                url.setSite("FrmIssueApply.trackIssueByExecName")
                        .putParam("exec_name_", ds.getString("exec_name_"))
                        .putParam("exec_user_", ds.getString("exec_user_"))
                        .setTarget("_blank");
            });
            DateTimeField finishTime = new DateTimeField(grid, "完成时间", "finish_time_");
            DoubleField costTime = new DoubleField(grid, "耗时", "cost_time_", 3);
            // Phones stack the columns into labeled table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(createTime, col5).setTable(true);
                grid.addLine().addItem(col1, level).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(finishTime, status).setTable(true);
                grid.addLine().addItem(currentStatus, costTime).setTable(true);
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 依执行人员跟踪
    public IPage trackIssueByExecName() {
        // Shows track records for one executor within a date range. It opens with executor code
        // and name from the buffer and the current month as the default range, and uses the same
        // searchTrackIssue service as the per-task view.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTaskRealTime", "任务实时进度");
        header.setPageTitle("实时跟踪");
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheet = new UISheetHelp(toolBar);
        sheet.addLine("当前状态表示该任务目前所处状态");
        sheet.addLine("完成状态表示该任务取消月亮时的任务状态");
        sheet.addLine("完成状态在未取消月亮前默认取开始状态");
        // Per-user buffer for this page, closed in the finally block.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmIssueApply.class.getSimpleName() + ".trackIssueByExecName");
        try {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmIssueApply.trackIssueByExecName");
            // Executor name and code come from the link in the per-task tracking grid and are kept
            // in the buffer for reloads.
            String execName = page.getValue(buff, "exec_name_");
            String execUser = page.getValue(buff, "exec_user_");
            // The name is stored under exec_user__name, which the read-only exec_user_ picker
            // shows as its name half.
            buff.setValue("exec_user__name", execName);
            new DateField(search, "起始日期", "create_time__from").setRequired(true);
            new DateField(search, "截止日期", "create_time__to").setRequired(true);
            new CodeNameField(search, "部门", "exec_dept_").setDialog("showDepartmentDialog").setReadonly(true);
            new CodeNameField(search, "人员", "exec_user_").setDialog("showDeveloperDialog").setReadonly(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Defaults go in before readAll, so a posted search replaces them.
            search.current().setValue("exec_user_", execUser);
            search.current().setValue("exec_user__name", execName);
            // The default range covers the first to the last day of the current month.
            search.current().setValue("create_time__from", new FastDate().toMonthBof());
            search.current().setValue("create_time__to", new FastDate().toMonthEof());
            // readAll must come before the query, because the search row is what the service
            // receives.
            search.readAll();
            ServiceSign execSvr = AdminServices.SvrIssueApply.searchTrackIssue
                    .callRemote(new CenterToken(this), search.current());
            if (execSvr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = execSvr.dataOut();
            // 生成表格
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            // Up to 600 rows per page.
            grid.getPages().setPageSize(600);
            ItField it = new ItField(grid);
            DateField col0 = new DateField(grid, "跟踪日期", "date_", 6);
            StringField col5 = new StringField(grid, "项目", "project_", 5);
            col5.setAlign("center");
            AbstractField applyNo = new StringField(grid, "任务", "apply_no_", 6).setAlign("center")
                    .createUrl((ds, url) -> {
                        url.setSite("FrmIssueApply.modify");
                        url.putParam("applyNo", ds.getString("apply_no_"));
                        url.setTarget("_blank");
                    });
            AbstractField level = new StringField(grid, "等级", "level_", 3).setAlign("center");
            StringField col2 = new StringField(grid, "任务标题", "title_", 30);
            col2.setShortName("");
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            RadioField col3 = new RadioField(grid, "启动状态", "old_status_", 5);
            col3.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            RadioField status = new RadioField(grid, "停止状态", "status_", 5);
            status.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            RadioField currentStatus = new RadioField(grid, "当前状态", "current_status_", 5);
            currentStatus.add(issueApplyStatusMap.values().stream().collect(Collectors.toList())).setAlign("center");
            StringField col4 = new StringField(grid, "执行人", "exec_name_", 4);
            col4.setAlign("center");
            DateTimeField createTime = new DateTimeField(grid, "开始时间", "create_time_");
            createTime.setWidth(6);
            DateTimeField finishTime = new DateTimeField(grid, "完成时间", "finish_time_");
            finishTime.setWidth(6);
            DoubleField costTime = new DoubleField(grid, "耗时", "cost_time_", 4);
            costTime.setAlign("center");
            // Phones stack the columns into labeled table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col0, col5).setTable(true);
                grid.addLine().addItem(applyNo, level).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(createTime, finishTime).setTable(true);
                grid.addLine().addItem(costTime, status).setTable(true);
                grid.addLine().addItem(currentStatus).setTable(true);
            }
            return page;
        } finally {
            buff.close();
        }
    }

    // 导出Excel
    public IPage exportExcel() throws WorkingException {
        // Queues an Excel export, tagged with the CSP origin and this form's class name, through
        // ExportExcelQueue. The list page's export link supplies service and exportKey to this
        // request.
        ExportExcelQueue export = new ExportExcelQueue(this);
        // Sets the origin on the export's head data before the export is queued.
        export.headIn("original", Original.CSP);
        return export.export(FrmIssueApply.class.getSimpleName(), "FrmIssueApply.exportExcel");
    }


    //任务执行进度报表汇报
    public IPage processReport() {
        // Progress report. A search for the last six months filtered by dept and responsible
        // person, a help list counting tasks per closing person, and the rows in phone cards or a
        // PC grid.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("任务执行进度跟进");
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueMine.js");
        DataRow dataRow = new DataRow();
        // Per-user buffer for the report's form values, closed in the finally block.
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmIssueApply.class.getSimpleName() + ".processReport");
        try {
            // Default range: six months before today up to today. The date blocks are read-only,
            // so these defaults are what gets queried.
            dataRow.setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -6));
            dataRow.setValue("date_to_", new FastDate());
            VuiForm form = new VuiForm(page.getContent());
            form.strict(false);
            form.buffer(buffer);
            form.dataRow(dataRow);
            // The template id ends with the 工单 type name, giving the report form its own saved
            // configuration.
            form.templateId(String.join("_", FrmIssueApply.class.getSimpleName() + ".processReport", "form", IssueApplyFlowEntity.IssueApplyTypeEnum.工单.name()));
            SsrFormStyleDefault formStyleDefault = form.defaultStyle();
            form.addBlock(formStyleDefault.getDate("起始日期", "date_from_").readonly(true));
            form.addBlock(formStyleDefault.getDate("截止日期", "date_to_").readonly(true));
            form.addBlock(formStyleDefault.getCodeName("责任部门", "dept_", "showDepartmentDialog"));
            form.addBlock(formStyleDefault.getCodeName("责任人", "duty_user_", DialogConfig.showsalesmanDialog()));
            form.addBlock(formStyleDefault.getSubmitButton());
            form.loadConfig(this);
            // Reads submitted values, submitted with "submit", into the form row before it is sent
            // to the report service.
            form.readAll(getRequest(), "submit");
            // The report service gets the form row. On failure the message is shown and no rows
            // are built.
            ServiceSign svr = AdminServices.SvrIssueApplyProcessTraceReport.execute.callRemote(new CenterToken(this), form.dataRow());
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            UIToolbar toolBar = page.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolBar);
            //结案人员未结案任务数量
            LinkedHashMap<String, Integer> auditorMap = new LinkedHashMap<>();
            // Counts rows per closing person, with blanks grouped under "空". For example, names X,
            // X and blank give X(2) and 空(1), in first-seen order.
            while (dataOut.fetch()) {
                String auditorName = dataOut.getString("auditor_name_");
                // Rows with no closing person are grouped under the "空" label.
                if (Utils.isEmpty(auditorName)) {
                    auditorName = "空";
                }
                auditorMap.put(auditorName, auditorMap.getOrDefault(auditorName, 0) + 1);
            }
            // The heading and counts are printed into the toolbar help, one line each.
            sheetHelp.addLine("<b>结案人员未结案任务数量:</b>");
            for (String auditor_name_ : auditorMap.keySet()) {
                sheetHelp.addLine("%s(%d)", auditor_name_, auditorMap.get(auditor_name_));
            }
            // Schedule formatting and the mark builder read the report set's current row as it
            // renders.
            IssueCustomField issueCustomField = new IssueCustomField(dataOut);
            IssueMarkFieldBuilder markFieldBuilder = new IssueMarkFieldBuilder(IssueApplyFlowEntity.IssueApplyTypeEnum.工单, "apply_no_");
            // Phones get card blocks, and PCs get a grid with a configurable layout.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyleDefault = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                // The mark cell comes first on phones and is built from the current report row.
                new VuiBlock1101(chunk).slot0(chunkStyleCommon.getCustomString("标记：", "mark_", () -> markFieldBuilder.build(dataOut.current())));
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyleDefault.getIt());
                block11.slot1(chunkStyleDefault.getRowString2("任务号", "apply_no_").url(() -> UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", dataOut.getString("apply_no_")).build().getUrl()));
                block11.slot2(chunkStyleDefault.getString2("优先级", "level_"));
                new VuiBlock1101(chunk).slot0(chunkStyleDefault.getRowString2("标题", "title_"));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyleDefault.getString2("责任人", "duty_user_name_"));
                block21.slot1(chunkStyleDefault.getString2("结案人员", "auditor_name_"));
                block21.slot2(chunkStyleDefault.getString2("任务类型", "type_name_"));
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyleDefault.getString2("责任部门", "dept_name_"));
                block31.slot1(chunkStyleDefault.getString2("项目", "project_name_"));
                block31.slot2(chunkStyleDefault.getString2("需求数量", "child_"));
                VuiBlock3201 block41 = new VuiBlock3201(chunk);
                block41.slot0(chunkStyleCommon.getCustomString("预计完成", "schedule_time_", () -> issueCustomField.buildScheduleTime("schedule_time_", "status_")));
                // A duration of 0.0 shows blank, and any other value shows its text.
                block41.slot1(chunkStyleCommon.getCustomString("预计工时", "duration_", () -> dataOut.getDouble("duration_") == 0.0 ? "" : dataOut.getString("duration_")));
                // An empty practical time shows blank. It turns bold red when later than
                // schedule_time_.
                block41.slot2(chunkStyleCommon.getCustomString("实际完成", "practical_time_", () -> {
                    if (!dataOut.current().hasValue("practical_time_")) {
                        return "";
                    }
                    String style = "";
                    // Compares the actual completion with the expected completion of the same row.
                    if (dataOut.getDatetime("practical_time_").after(dataOut.getDatetime("schedule_time_"))) {
                        style = "color: red; font-weight: 600;";
                    }
                    return String.format("<div style='%s'>%s</div>", style, dataOut.getDatetime("practical_time_"));
                }));
            } else {
                // PC grid over the same report rows.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.strict(false);
                // The grid's template id also ends with the 工单 type name. The config link below
                // uses it.
                grid.templateId(String.join("_", "FrmIssueApply.processReport", "grid", IssueApplyFlowEntity.IssueApplyTypeEnum.工单.name()));
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyleDefault = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyleCommon.getCustomString("标记", "mark_", () -> markFieldBuilder.build(dataOut.current()), 3));
                grid.addBlock(gridStyleDefault.getIt());
                grid.addBlock(gridStyleDefault.getString("项目", "project_name_", 4).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("任务号", "apply_no_", 4).align(AlginEnum.center).url(() -> UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", dataOut.getString("apply_no_")).build().getUrl())).option("_target", "_blank");
                grid.addBlock(gridStyleDefault.getString("优先级", "level_", 2).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("责任人", "duty_user_name_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("结案人员", "auditor_name_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("任务类型", "type_name_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("标题", "title_", 21));
                grid.addBlock(gridStyleDefault.getString("责任部门", "dept_name_", 5));
                grid.addBlock(gridStyleDefault.getString("需求数量", "child_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("预计完成", "schedule_time_", () -> issueCustomField
                        .buildScheduleTime("schedule_time_", "status_"), 4));
                grid.addBlock(gridStyleCommon.getCustomString("预计工时", "duration_", () -> dataOut.getDouble("duration_") == 0.0 ? "" : dataOut.getString("duration_"), 3));
                grid.addBlock(gridStyleCommon.getCustomString("实际完成", "practical_time_", () -> {
                    if (!dataOut.current().hasValue("practical_time_")) {
                        return "";
                    }
                    String style = "";
                    if (dataOut.getDatetime("practical_time_").after(dataOut.getDatetime("schedule_time_"))) {
                        style = "color: red; font-weight: 600;";
                    }
                    return String.format("<div style='%s'>%s</div>", style, dataOut.getDatetime("practical_time_"));
                }, 4));
                // Config is loaded after all columns are added, and the config link targets this
                // grid's template id.
                grid.loadConfig(this);
                UISheetUrl sheetUrl = new UISheetUrl(toolBar);
                sheetUrl.addUrl(UrlRecord.create(String.format("javascript:showSsrConfigDialog('%s');", grid.templateId()), "表格配置"));
            }
        } finally {
            // The buffer is closed on both the normal path and the early failure return.
            buffer.close();
        }
        // The page is returned after the finally block has closed the buffer.
        return page;
    }


    /**
     * Operation log page for one requirement. It lists the log rows returned for the applyNo
     * parameter, with a back link to that requirement's content page.
     */
    public IPage detailLog() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("需求操作日志");

        // Taken straight from the request, with no buffer fallback.
        String applyNo = getRequest().getParameter("applyNo");

        String url = new UrlRecord().setSite("FrmIssueApply.modify")
                .putParam("applyNo", applyNo)
                .getUrl();
        page.getHeader().addLeftMenu(url, "需求详情");

        // On failure the message is shown without a grid.
        ServiceSign svr = AdminServices.SvrIssueApplyDetailLog.search.callRemote(new CenterToken(this), DataRow.of("apply_no_", applyNo));
        if (svr.isFail(page::setMessage))
            return page;

        DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
        ItField itField = new ItField(grid);
        DateTimeField time = new DateTimeField(grid, "操作时间", "change_time_", 6);
        AbstractField user = new StringField(grid, "操作人员", "change_user_", 4).setAlign("center");
        AbstractField applyNoField = new StringField(grid, "需求编号", "apply_no_", 4).setAlign("center");
        // The number cell prints the plain value, and the URL builder makes it a link to the
        // modify page in a new tab.
        applyNoField.createText((ds, html) -> {
            html.print(ds.getString("apply_no_"));
        });
        // Each row's number links to its own modify page.
        applyNoField.createUrl((ds, url1) -> {
            url1.setSite("FrmIssueApply.modify")
                    .putParam("applyNo", ds.getString("apply_no_"))
                    .setTarget("_blank");
        });

        StringField content = new StringField(grid, "日志内容", "content_", 30);
        // On phones the time loses its label and the columns go into three table lines.
        if (getClient().isPhone()) {
            time.setShortName("");
            grid.addLine().addItem(itField, time).setTable(true);
            grid.addLine().addItem(user, applyNoField).setTable(true);
            grid.addLine().addItem(content).setTable(true);
        }
        return page;
    }


    /**
     * Accepts editor image uploads and answers with JSON. Each non-empty file part ending in .jpg,
     * .png, .jpeg, .gif or .bmp is stored in GridFS under notice/IMG/ with a random UUID name, and
     * uploaded, fileName and url are set. With several images the keys hold the last one, and with
     * none no keys are set.
     */
    public IPage upImage() throws Exception {
        JsonPage page = new JsonPage(this);
        String imageAddress = "";
        // A parse failure comes back as an empty list, so the response carries no keys.
        List<FileItem> uploadFiles = this.parseUploadRequest(getRequest());
        for (FileItem fileItem : uploadFiles) {
            // Plain form fields and zero-length parts are skipped.
            if (!fileItem.isFormField() && fileItem.getSize() > 0) {
                String fileName = fileItem.getName().toLowerCase();
                String newFileName = java.util.UUID.randomUUID().toString();
                // The checks use the lowercased name, so "PHOTO.JPG" passes. Other extensions skip
                // the part.
                if (!fileName.endsWith(".jpg")
                        && !fileName.endsWith(".png")
                        && !fileName.endsWith(".jpeg")
                        && !fileName.endsWith(".gif")
                        && !fileName.endsWith(".bmp")) {// 非图片格式的文件跳过
                    continue;
                }
                // The suffixes are mutually exclusive, so at most one extension is appended to the
                // UUID.
                if (fileName.endsWith(".jpg"))
                    newFileName += ".jpg";
                if (fileName.endsWith(".png"))
                    newFileName += ".png";
                if (fileName.endsWith(".jpeg"))
                    newFileName += ".jpeg";
                if (fileName.endsWith(".gif"))
                    newFileName += ".gif";
                if (fileName.endsWith(".bmp"))
                    newFileName += ".bmp";
                // The key is shared across tasks, and the UUID keeps names from colliding.
                String fileKey = "notice/IMG/" + newFileName;
                try (InputStream in = fileItem.getInputStream()) {
                    MongoOSS.upload(fileKey, in, null);
                }
                // The public address is the OSS host joined with the object key.
                imageAddress = ObvoroOss.host() + "/" + fileKey;
                // uploaded=1, the file name and the URL are the keys of the JSON reply.
                page.put("uploaded", 1);
                page.put("fileName", newFileName);
                page.put("url", imageAddress);
            }
        }

        // Returns the JSON page as it stands after the last matching file.
        return page;
    }

    /**
     * Parses the multipart request with the same 5120-byte in-memory threshold as uploadFile. A
     * FileUploadException is turned into an empty list instead of being propagated.
     */
    private List<FileItem> parseUploadRequest(HttpServletRequest request) {
        List<FileItem> fileItems;
        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(5 * 1024);
            ServletFileUpload upload = new ServletFileUpload(factory);
            fileItems = upload.parseRequest(request);
        } catch (FileUploadException e) {
            // Callers see an empty list on malformed uploads and report nothing.
            fileItems = new ArrayList<>();
        }
        return fileItems;
    }

    /**
     * Shows the QR code for a task. It checks the task exists and reuses an enabled long-lived
     * code whose data matches the task, or creates one with data {"applyNo": ...}. It then renders
     * the code for an external link that routes through parsingQRCode back to the modify page.
     */
    public IPage getQRCode() throws WriterException, IOException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/jui.vine/html2canvas.min.js");
        page.addCssFile("css/FrmCarQrCode.css");
        page.addCssFile("css/FrmIssueApply.css");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("扫描二维码可以快速跳转至任务内容页");

        // The buffer is named without the class name, so only this page reads its message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApply.getQRCode")) {
            // 获取路由传参
            String applyNo = page.getValue(buff, "applyNo");
            // A blank task number stops here with a message and builds no QR code.
            if(Utils.isEmpty(applyNo)) {
                return page.setMessage("任务编号不允许为空");
            }

            // Confirms the task exists and supplies its title for the label.
            DataSet issueSet = AdminServices.SvrIssueApplyBase.search
                    .callRemote(new CenterToken(this), DataRow.of("apply_no_", applyNo)).dataOut();
            // A missing task stops the page before any code is searched or created.
            if (issueSet.eof()) {
                return page.setMessage("未查询到任务信息");
            }
            // 头部标题
            UIHeader header = page.getHeader();
            header.setPageTitle("任务码");
            header.addLeftMenu("FrmIssueApply.modify?applyNo=" + applyNo, "任务内容");
            // 设置二维码类
            String class_ = this.getClass().getSimpleName() + ".parsingQRCode";
            // 设置二维码的数据
            DataRow row = new DataRow().setValue("name_", "任务码") // 定义二维码名字
                    .setValue("class_", class_) // 定义处理二维码功能的类
                    .setValue("corp_no_", this.getCorpNo()) // 定义二维码的公司别
                    .setValue("is_long_", true) // 设置二维码有限期的属性
                    .setValue("data_", DataRow.of("applyNo", applyNo).json());

            // The creation row above holds the name, handler class, corp, long-lived flag and JSON
            // data. current receives either the found code row or the one returned by create.
            DataRow current = new DataRow();

            // 根据 applyNo 查找二维码
            DataSet dataOut = AdminServices.SvrQRCode.search
                    .callRemote(new CenterToken(this), DataRow.of("class_", class_,
                            "like_data_", applyNo, "status_", QRCodeEntity.QRStatus.启用, "is_long_", true))
                    .dataOut();
            // No matching enabled code means a new one is created. If the search finds one, that
            // one is reused.
            if (dataOut.eof()) {
                // 未找到时新建二维码
                ServiceSign svr = AdminServices.SvrQRCode.create.callRemote(new CenterToken(this), row);
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                } else {
                    // A successful call with no rows is still treated as a failure to generate.
                    if(svr.dataOut().eof())
                        return page.setMessage("任务二维码生成失败，请稍后重试");
                    current = svr.dataOut().current();
                }
            } else {
                // The first matching code row is reused.
                current = dataOut.current();
            }
            // 显示二维码
            String qrcode = current.getString("code_");
            // The scanned address is the external base, then "/i." plus the code. openType=inApp
            // is then appended as a query parameter.
            String url = String.join("/", Original.external(), "i." + qrcode);
            // This URL, not the bare code, is what the QR image encodes.
            String installUrl = UrlRecord.builder(url).put("openType", "inApp").build().getUrl();
            UIDiv freightShipBox = new UIDiv(page.getContent()).setCssClass("freightShipBox");
            UIDiv qrCodeBox = new UIDiv(freightShipBox).setCssClass("qrCodeBox");
            UIDiv qrBox = new UIDiv(qrCodeBox).setCssClass("qrBox");
            new UISpan(qrBox).setText(current.getString("name_"));
            UIDiv line1 = new UIDiv(qrBox).setCssClass("line");
            UIDiv line2 = new UIDiv(qrBox).setCssClass("line");
            new UISpan(line1).setText("任务号 : " + applyNo);
            // The title is escaped for the span text and set raw as its title property for hover
            // display.
            new UISpan(line2).setText("标题 : " + HtmlUtils.htmlEscape(issueSet.getString("title_")))
                    .setCssProperty("title", issueSet.getString("title_"));
            UIQrCode qrCode = new UIQrCode(qrBox);
            qrCode.setCode(installUrl);
            // The save button captures the .qrBox element, which holds the name, task number,
            // title and QR image.
            UISavePicture saveButton = new UISavePicture(qrCodeBox);
            saveButton.setSelector(".qrBox");
            // 页脚
            if (page.isPhone()) {
                // div 实现脚注
                UIDiv footerDiv = new UIDiv(page.getContent());
                UIDiv footBox = new UIDiv(footerDiv).setCssClass("driverArrange_footer");
                UIDiv footerDiv1 = new UIDiv(footBox);
                new UIUrl(footerDiv1).setText("返回首页").setHref("WebDefault").setCssClass("driverArrange_button");
            }
            // Reads the message straight from the buffer and clears it after showing.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 解析二维码的类
    public IPage parsingQRCode() {
        // Handles a scanned QR code. The code is looked up, its data_ JSON parsed, and the user
        // redirected to the task's modify page. Every failure leaves a message in the WebDefault
        // buffer and redirects home.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "WebDefault")) {
            // 获取路由传参
            String code = getRequest().getParameter("code");
            // 判空操作
            if (Utils.isEmpty(code)) {
                // The message is stored in the buffer of the home page it redirects to.
                buff.setValue("msg", "二维码识别错误，未识别到二维码信息");
                return new RedirectPage(this, "WebDefault");
            }
            //根据二维码业务码获取解析的二维码数据data_字段的数据
            ServiceSign qrSvr = AdminServices.SvrQRCode.download.callRemote(new CenterToken(this), DataRow.of("code_", code));
            // A failed lookup passes the service's own message on to the home page.
            if (qrSvr.isFail()) {
                buff.setValue("msg", qrSvr.dataOut().message());
                return new RedirectPage(this, "WebDefault");
            }
            DataSet dataOut = qrSvr.dataOut();
            // An unknown code gets its own "not recognized" message.
            if (dataOut.eof()) {
                buff.setValue("msg", "二维码识别失败，未识别到二维码信息");
                return new RedirectPage(this, "WebDefault");
            }
            DataRow qrRow = dataOut.current();
            // 设置二维码详细属性的ds对象
            DataRow data = new DataRow().setJson(qrRow.getString("data_"));
            // Codes whose data has no applyNo are rejected, because they do not point at a task.
            if (!data.hasValue("applyNo")) {
                buff.setValue("msg", "二维码识别失败，未识别到任务信息");
                return new RedirectPage(this, "WebDefault");
            }
            // The applyNo from the code's data becomes the redirect parameter.
            return new RedirectPage(this, "FrmIssueApply.modify").put("applyNo", data.getString("applyNo"));
        }
    }

    /**
     * Dispatch by function id goes through callDefault of the base form, which routes requests
     * such as "FrmIssueApply.modify" to the methods above.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
