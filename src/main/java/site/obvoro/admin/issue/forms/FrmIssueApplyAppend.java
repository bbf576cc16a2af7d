/*
 * Serves the ticket registration pages: a searchable ticket list, an edit page for one ticket, and
 * a form that adds a ticket, each backed by remote calls to SvrIssueApplyAppend. execute builds a
 * search form over a three-month default window and calls search. It renders the rows as cards on
 * phones or as a configurable grid otherwise, and every row links to modify with its applyNo.
 * modify loads one ticket plus its attachment count and saves edits. append creates a ticket and
 * redirects to modify for the returned number. modify and append share one per-user MemoryBuffer
 * key, so a "msg" written before a redirect is shown once by the next page and then cleared.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.obvoro.admin.issue.utils.IssueCustomField;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyDetailEntity.ApplyTaskTypeEnum;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyTaskLevel;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes Spring create a new instance on each lookup rather than one shared
 * singleton, and the Permission code gates access to every page of this form.
 */
@Webform(module = "it", name = "工单登记管理", group = MenuGroupEnum.日常操作)
@Description("工单登记管理")
@Permission("issue.ticket.manage")
@Component
@Scope("prototype")
public class FrmIssueApplyAppend extends CustomForm {


    /**
     * List page and default entry point. The remote search result feeds either the phone chunk or
     * the PC grid, never both.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        // 添加脚本
        page.addScriptFile("js/FrmIssueMine.js");

        // The footer button routes to append on this same form.
        UIFooter footer = page.getFooter();
        // 添加工单
        footer.addButton("增加", "FrmIssueApplyAppend.append");

        // 基础工具栏
        UIToolbar toolBar = page.getToolBar();
        // The legend only describes delay colours for requirement analysis (12 and 18 hours);
        // nothing in this method applies them.
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("需求分析延误");
        help.addLine("黄色：延误12小时");
        help.addLine("红色：延误18小时");

        // sheet1 gets a link only in the PC branch, where it opens the grid layout dialog.
        UISheetUrl sheet1 = new UISheetUrl(toolBar);

        // Keyed by user code and form name, this buffer keeps the search state and this page's
        // one-shot "msg". It is closed in the finally block on every exit, including early
        // returns.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApplyAppend");
        try {
            // 工单状态
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

            // 构建默认查询条件
            DataRow current = new DataRow();
            // Default filter: from three months before today through today, matched against
            // create_time_ unless the user picks another date field.
            current.setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -3));
            current.setValue("date_to_", new FastDate());
            current.setValue("date_field_", "create_time_");
            // Caps the result at 500 rows; the search text button is tied to this field through
            // maxRecord.
            current.setValue("max_record_", 500);

            // 1.定义Search
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmIssueApplyAppend");
            search.buffer(buff);
            search.dataRow(current);

            // On phones the optional filters start hidden. On PC they are selectable and a
            // separate template id is used, so each device keeps its own saved layout, e.g.
            // "FrmIssueApplyAppend_execute_search" versus "FrmIssueApplyAppend_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(String.join("_", this.getClass().getSimpleName(), "execute_search"));
            if (!super.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(String.join("_", this.getClass().getSimpleName(), "execute_search_pc"));
            }

            var formStyleDefault = search.defaultStyle();
            search.addBlock(formStyleDefault.getString("工单号", "apply_no_")).display(display);
            // LinkedHashMap keeps insertion order, so the dropdown lists the date fields in this
            // order.
            LinkedHashMap<String, String> dateFieldMap = new LinkedHashMap<>();
            dateFieldMap.put("create_time_", "创建时间");
            dateFieldMap.put("apply_date_", "提报时间");
            dateFieldMap.put("schedule_time_", "预计完成时间");
            dateFieldMap.put("practical_time_", "实际完成时间");
            search.addBlock(formStyleDefault.getSearchTextButton().field("search_text_").maxRecord("max_record_"));
            search.addBlock(formStyleDefault.getString("范围类型", "date_field_").toMap(dateFieldMap)).display(display);
            search.addBlock(formStyleDefault.getDateRange("日期范围", "date_from_", "date_to_"));
            LinkedHashMap<String, String> levelMap = new LinkedHashMap<>();
            // The empty key is the "all" choice, which sends no level filter value.
            levelMap.put("", "全部");
            levelMap.put(ApplyTaskLevel.A.name(), ApplyTaskLevel.A.name());
            levelMap.put(ApplyTaskLevel.B.name(), ApplyTaskLevel.B.name());
            levelMap.put(ApplyTaskLevel.C.name(), ApplyTaskLevel.C.name());
            search.addBlock(formStyleDefault.getString("优先级", "level_").toMap(levelMap)).display(display);
            search.addBlock(formStyleDefault.getString("提报人", "apply_user_")).display(display);
            search.addBlock(formStyleDefault.getString("工单状态", "status_").toMap("", "全部").toMap(issueApplyStatusMap)).display(display);
            LinkedHashMap<String, String> applyTypeMap = new LinkedHashMap<>();
            applyTypeMap.put("", "全部");
            // Type keys are ordinals as strings, e.g. the first constant becomes "0". This matches
            // the numeric type_ column that the grid decodes with
            // toList(ApplyTaskTypeEnum.values()).
            for (ApplyTaskTypeEnum typeEnum : ApplyTaskTypeEnum.values()) {
                applyTypeMap.put(String.valueOf(typeEnum.ordinal()), typeEnum.name());
            }
            // The type filter is hidden by default on both phone and PC, unlike the other optional
            // filters.
            search.addBlock(formStyleDefault.getString("工单类型", "type_").toMap(applyTypeMap)).display(ViewDisplay.默认隐藏.ordinal());
            search.loadConfig(this);
            search.strict(false);
            // Request values for this form are read into current on top of the defaults above. The
            // same row is then sent as the search arguments.
            search.readAll(getRequest(), "submit");

            // 2.获取后端数据
            ServiceSign svr = AdminServices.SvrIssueApplyAppend.search.callRemote(new CenterToken(this), current);
            // On failure the service message is put on the page and the page is returned with no
            // results.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // Builds the schedule-time cell from the row that dataOut currently points at, using
            // schedule_time_ and status_.
            IssueCustomField issueCustomField = new IssueCustomField(dataOut);
            // 3.展示数据
            if (isPhone()) {
                // Phone layout: one card per row, built from numbered blocks whose slots hold the
                // fields.
                var chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyleDefault = chunk.defaultStyle();
                var chunkStyleCommon = new SsrChunkStyleCommon();
                // 0.
                var block0 = new VuiBlock310101(chunk);
                block0.slot0(chunkStyleDefault.getIt());
                // The URL supplier runs per rendered row and reads apply_no_ from dataOut's
                // current record, so each card links to its own ticket.
                block0.slot2(chunkStyleDefault.getRowString2("工单号", "apply_no_")
                        .url(() -> UrlRecord.builder("FrmIssueApplyAppend.modify")
                            .put("applyNo", dataOut.getString("apply_no_"))
                            .build().getUrl()));

                // 1.
                var block1 = new VuiBlock1101(chunk);
                // The title is HTML-escaped before output. Recurring tickets (recurring_ true) are
                // wrapped in a red bold div whose tooltip reads "重复出现".
                block1.slot0(chunkStyleCommon.getCustomRowString("标题", "title_", () -> {
                    DataRow record = dataOut.current();
                    if (record.getBoolean("recurring_")) {
                        return String.format("<div style='color: red;font-weight: 600;' title='重复出现'>%s</div>", HtmlUtils.htmlEscape(record.getString("title_")));
                    }
                    return HtmlUtils.htmlEscape(record.getString("title_"));
                }));

                // 2.
                var block2 = new VuiBlock2101(chunk);
                // The numeric status is shown using the status map's values, taken in their
                // iteration order.
                block2.slot0(chunkStyleDefault.getRowNumber("工单状态", "status_")
                        .toList(new ArrayList<>(issueApplyStatusMap.values())));

                // 3.
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyleDefault.getRowString2("紧急程度", "urgency_"));
                block3.slot1(chunkStyleDefault.getRowString2("优先级", "level_"));

                // 4.
                var block4 = new VuiBlock2101(chunk);
                // Shows department and user joined by a hyphen, e.g. "QA" and "u01" become
                // "QA-u01", escaped as a whole.
                block4.slot1(chunkStyleCommon.getCustomRowString("提报人", "apply_user_", () -> HtmlUtils.htmlEscape(String.join("-", dataOut.getString("apply_dept_"), dataOut.getString("apply_user_")))));

                var block5 = new VuiBlock1101(chunk);
                // Creator name and creation date are separated by a space and escaped together.
                block5.slot0(chunkStyleCommon.getCustomRowString("创建人", "create_user_", () -> HtmlUtils.htmlEscape(String.format("%s %s", dataOut.getString("create_user_name_"), dataOut.getString("create_date_")))));

                // 5.
                var block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyleCommon.getCustomRowString("预计完成", "schedule_time_", () -> issueCustomField.buildScheduleTime("schedule_time_", "status_")));

                // 6.
                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyleDefault.getRowString2("预计工时", "duration_"));
            } else {
                // PC layout. The trailing number on each block is its column width, and the saved
                // layout lives under "FrmIssueApplyAppend.execute_grid".
                var grid = new VuiGrid(page.getContent());
                grid.strict(false);
                grid.templateId("FrmIssueApplyAppend.execute_grid");
                var gridStyleDefault = grid.defaultStyle();
                var gridStyleCommon = new SsrGridStyleCommon();
                grid.dataSet(dataOut);
                grid.addBlock(gridStyleDefault.getIt("序", 3));
                // The ticket number links to modify and opens in a new tab.
                grid.addBlock(gridStyleDefault.getString("工单号", "apply_no_", 5)
                        .url(() -> new UrlRecord().setSite("FrmIssueApplyAppend.modify")
                                .putParam("applyNo", dataOut.getString("apply_no_")).getUrl())).option("_target", "_blank");
                grid.addBlock(gridStyleDefault.getString("紧急程度", "urgency_", 2).align(AlginEnum.center));
                // Type numbers are shown as enum names, matching the ordinal keys used in the
                // filter.
                grid.addBlock(gridStyleDefault.getNumber("类型", "type_", 3).toList(ApplyTaskTypeEnum.values()).align(AlginEnum.center));
                grid.addBlock(gridStyleDefault.getString("优先级", "level_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("提报人", "apply_user_", () -> HtmlUtils.htmlEscape(String.join("-", dataOut.getString("apply_dept_"), dataOut.getString("apply_user_"))), 6));
                grid.addBlock(gridStyleCommon.getCustomString("标题", "title_",
                        () -> {
                            DataRow record = dataOut.current();
                            if (record.getBoolean("recurring_")) {
                                return String.format("<div style='color: red;font-weight: 600;' title='重复出现'>%s</div>", HtmlUtils.htmlEscape(record.getString("title_")));
                            }
                            return HtmlUtils.htmlEscape(record.getString("title_"));
                        }, 24, AlginEnum.left.name()
                ));
                grid.addBlock(gridStyleDefault.getNumber("工单状态", "status_", 4).toList(new ArrayList<>(issueApplyStatusMap.values())).align(AlginEnum.center));
                // Hidden by default; the user can show it through the table configuration dialog,
                // as with the other hidden columns.
                grid.addBlock(gridStyleDefault.getString("提报时间", "apply_date_", 6).align(AlginEnum.center)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleDefault.getString("实际完成", "practical_time_", 6).align(AlginEnum.center)).display(ViewDisplay.默认隐藏.ordinal());
                grid.addBlock(gridStyleCommon.getCustomString("预计完成", "schedule_time_", () -> issueCustomField.buildScheduleTime("schedule_time_", "status_"), 6));
                grid.addBlock(gridStyleDefault.getString("预计工时", "duration_", 4));
                grid.addBlock(gridStyleDefault.getString("备注", "remark_", 6)).display(ViewDisplay.默认隐藏.ordinal());
                // Name and date are escaped separately, so the literal break tag between them
                // still renders as a line break.
                grid.addBlock(gridStyleCommon.getCustomString("创建人", "create_user_", () -> String.format("%s</br>%s", HtmlUtils.htmlEscape(dataOut.getString("create_user_name_")), HtmlUtils.htmlEscape(dataOut.getString("create_date_"))), 6)).display(ViewDisplay.默认隐藏.ordinal());
                // Action column with a "内容" link to modify in a new tab, equivalent to the ticket
                // number link.
                grid.addBlock(gridStyleCommon.getCustomString("操作", "opera", () -> {
                    var url = UrlRecord.builder("FrmIssueApplyAppend.modify")
                            .put("applyNo", dataOut.getString("apply_no_"))
                            .build().getUrl();
                    return String.format("<a href='%s' target='_blank'>内容</a>", url);
                }, 5));
                // Applies the user's saved column layout, and the toolbar link opens the dialog
                // for that same template id.
                grid.loadConfig(this);
                sheet1.addUrl(UrlRecord.create(String.format("javascript:showSsrConfigDialog('%s');", grid.templateId()), "表格配置"));
            }
            // A message left in this buffer is shown once and then cleared, so a refresh does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * Edit page for one ticket. applyNo is read through the buffer, so a redirect or reload lands
     * on the same ticket.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        // 添加css
        page.addCssFile("css/FrmIssuePhone.css");
        // 添加脚本
        page.addScriptFile("js/FrmIssueMine.js");
        page.addCssFile("css/FrmIssueApplyModify.css");
        page.addCssFile("css/FrmIssue.css");
        page.addScriptFile("js/clipboard.min.js");
        page.addScriptFile("js/ckeditor/ckeditor.js");
        page.addScriptCode(html -> {
            // Turns the description_ textarea into a CKEditor instance whose image uploads post to
            // this class's upImage route.
            html.println("CKEDITOR.replace('description_',{ filebrowserUploadUrl:'/forms//%s.upImage',height:345});", this.getClass().getSimpleName());
            html.println("widthStyle('description_');");
        });

        // 基础工具栏
        UIToolbar toolbar = page.getToolBar(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmIssueApplyAppend", "工单登记管理");
        header.setPageTitle("内容");
        // This is the same buffer key that append uses, so append's "保存成功" written before its
        // redirect is shown here.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApplyAppend.modify");
        try {
            String applyNo = page.getValue(buff, "applyNo");
            // The ticket head is fetched by apply_no_. On failure the message comes from the
            // returned dataset.
            ServiceSign svr1 = AdminServices.SvrIssueApplyAppend.download.callRemote(new CenterToken(this), DataRow.of("apply_no_", applyNo));
            if (svr1.isFail()) {
                page.setMessage(svr1.dataOut().message());
                return page;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow headOut = dataOut.head();
            Datetime createDate = headOut.getDatetime("create_time_");

            // 基本信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本信息");
            // Record-keeping lines (creator, create time, updater, update time) come from the
            // downloaded head row.
            section.addLine("建档人员：%s", headOut.getString("AppUser_"));
            section.addLine("建档时间：%s", createDate);
            section.addLine("更新人员：%s", headOut.getString("UpdateUser_"));
            section.addLine("更新时间：%s", headOut.getDatetime("update_time_"));

            // 工具栏
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Attachments are looked up by issue_ equal to applyNo. Only their count is used,
            // shown in red on a link to FrmIssueApply.upload in a new tab.
            ServiceSign svr2 = AdminServices.SvrIssueAttachment.download.callRemote(new CenterToken(this), DataRow.of("issue_", applyNo));
            if (svr2.isFail(page::setMessage)) {
                return page;
            }

            int attachmentCnt = svr2.dataOut().size();
            sheetUrl.addUrl().setName(String.format("查看附件(<span style='color: red'>%d</span>)", attachmentCnt))
                    .setSite("FrmIssueApply.upload").putParam("applyNo", applyNo).setTarget("_blank");

            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

            UIFormVertical form = page.createForm();
            form.setCSSClass("modify");
            form.setRecord(headOut);
            // The form id "search" is what the save button's submitForm call and the page's
            // waiting indicator refer to.
            form.setId("search");
            page.setSearchWaitingId(form.getId());

            // Read-only fields show server-maintained values. Title, type, urgency, reporter,
            // remark, recurring flag and description are the editable ones.
            new StringField(form, "工单号", "apply_no_").setReadonly(true);
            new OptionField(form, "工单状态", "status_").copyValues(issueApplyStatusMap).setReadonly(true);
            new StringField(form, "标题", "title_").setPlaceholder("请输入标题");
            new StringField(form, "提报时间", "apply_date_").setReadonly(true);
            new StringField(form, "预计完成", "schedule_time_").setReadonly(true);
            new StringField(form, "实际完成", "practical_time_").setReadonly(true);
            new DoubleField(form, "预计工时", "duration_").setReadonly(true);
            new OptionField(form, "工单类型", "type_").copyValues(ApplyTaskTypeEnum.values());
            // Urgency choices come from ApplyTaskLevel, the same levels offered by the list page's
            // priority filter.
            new OptionField(form, "紧急程度", "urgency_").copyValues(IssueApplyTotalEntity.ApplyTaskLevel.getMap());
            new StringField(form, "提报人", "apply_user_");
            new StringField(form, "备注", "remark_");
            new BooleanField(form, "重复出现", "recurring_");
            new TextAreaField(form, "详情描述", "description_").setRows(4).setPlaceholder("请输入详情描述");

            page.addScriptFile("js/applyModify.js");
            page.addScriptCode(html -> html.println("trPosition();"));

            // 尾部按钮
            UIFooter bottom = page.getFooter();
            // The save button submits the form with opera "save", which readAll returns below.
            bottom.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            // A plain view reads the form without saving; only the "save" operation calls the
            // remote modify with the form's current row.
            String opera = form.readAll();
            if ("save".equals(opera)) {
                ServiceSign svr = AdminServices.SvrIssueApplyAppend.modify.callRemote(new CenterToken(this), form.current());
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                // The service's own message is preferred, otherwise "保存成功". It is stored in the
                // buffer so it survives the redirect.
                if (!Utils.isEmpty(svr.message())) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "保存成功");
                }
                // Redirecting after a save means a browser refresh reloads the ticket instead of
                // resubmitting the form.
                return new RedirectPage(this).setUrl("FrmIssueApplyAppend.modify").put("applyNo", applyNo);
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * New-ticket form. A successful save hands off to modify for the ticket it created.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);

        page.addCssFile("css/FrmIssueApplyModify.css");
        page.addScriptFile("js/FrmIssueApplyAppend.js");
        // Uses modify's buffer key on purpose, so the success message set below is picked up by
        // modify after the redirect.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApplyAppend.modify");
        try {
            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmIssueApplyAppend", "工单登记管理");
            header.setPageTitle("增加工单");

            // Defaults: reporter is the session user, type is 异常, urgency is B and project is
            // empty.
            DataRow dataRow = new DataRow();
            dataRow.setValue("apply_user_", getSession().getUserName());
            dataRow.setValue("type_", ApplyTaskTypeEnum.异常);
            dataRow.setValue("urgency_", ApplyTaskLevel.B.name());
            dataRow.setValue("project_", "");

            UIFormVertical form = page.createForm();
            form.setRecord(dataRow);
            form.setCssClass("modify");

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            // Title, reporter and type are marked required and starred; description, urgency,
            // remark and the recurring flag are optional.
            new StringField(form, "标题", "title_").setPlaceholder("请输入标题").setRequired(true).setShowStar(true);
            new TextAreaField(form, "详情描述", "description_").setRows(3).setPlaceholder("请输入详情描述");

            new StringField(form, "提报人", "apply_user_").setRequired(true).setShowStar(true);
            new OptionField(form, "紧急程度", "urgency_").copyValues(ApplyTaskLevel.getMap());
            new OptionField(form, "工单类型", "type_").copyValues(ApplyTaskTypeEnum.values())
                    .setRequired(true).setShowStar(true);
            new StringField(form, "备注", "remark_");
            new BooleanField(form, "重复出现", "recurring_");
            form.readAll();
            // The operation is read straight from the "opera" request parameter rather than from
            // readAll's return value.
            if ("save".equals(getRequest().getParameter("opera"))) {
                // The remote append returns the new apply_no_, which becomes the redirect target.
                ServiceSign svr = AdminServices.SvrIssueApplyAppend.append.callRemote(new CenterToken(this), form.current());
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                buff.setValue("msg", "保存成功");
                String applyNo = svr.dataOut().getString("apply_no_");
                return new RedirectPage(this).setUrl("FrmIssueApplyAppend.modify").put("applyNo", applyNo);
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    //透传路由
    @Override
    public String _call(String funcId) throws Exception {
        // Routes a function id such as "append" or "modify" through the default dispatcher to the
        // matching method.
        return super.callDefault(funcId);
    }
}
