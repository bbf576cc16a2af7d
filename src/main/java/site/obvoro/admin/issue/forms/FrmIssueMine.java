/*
 * Serves a "followed tasks" list with a per-task note editor, both using one user buffer named
 * "FrmIssueMine". execute builds a search form by status and responsible user, and getIssuePage
 * calls the remote search and renders either a desktop grid or a phone card layout. The page also
 * gets an Excel export link carrying the search service id and export key. modify loads one task
 * by its apply_no_, edits three remark fields, saves them on submit and writes a success text to
 * the buffer's "msg" key. Both execute and modify show that message and then clear it, and
 * modifyType is a JSON endpoint that updates a task's type_.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.phone.UIPhoneView;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.issue.utils.IssueCustomField;
import site.obvoro.admin.issue.utils.IssueMarkFieldBuilder;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.IssueApplyFlowEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Description("我的关注列表")
@Webform(module = "Task", name = "我的关注列表", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmIssueMine extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmNewSearch.css");
        page.addCssFile("css/FrmIssuePhone.css");
        page.addScriptFile("js/FrmIssueMine.js");
        // The buffer name is written out as a literal and matches the one in modify, so messages
        // and values saved by one method are seen by the other.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmIssueMine")) {
            VuiForm search = new VuiForm(page.getContent());
            DataRow dataRow = new DataRow();
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("查询条件", "searchText_"))
                    .display(0);

            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // Status options start with an empty "select status" entry, then "-1" for tasks not
            // yet online, then the default apply statuses in the order of their map.
            search.addBlock(style.getString("状态", "status_")
                    .toMap("", "请选择状态")
                    .toMap("-1", "未上线")
                    .toMap(issueApplyStatusMap));

            search.addBlock(style.getCodeName("责任人", "duty_user_", new String[]{DialogConfig.showsalesmanDialog()}));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search runs with the data row after readAll has merged request values, so the
            // list follows the submitted filters.
            getIssuePage(page, search.dataRow());

            // The message is shown once and then cleared, so a save confirmation from modify does
            // not show again on the next load.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    private void getIssuePage(UICustomPage page, DataRow headIn) {
        ServiceSign svr = AdminServices.SvrIssueMine.searchByIssue.callRemote(new CenterToken(this),
                headIn);

        // On failure only the search form remains, with the error text set on the page.
        if (svr.isFail(page::setMessage)) {
            return;
        }

        DataSet dataOut = svr.dataOut();
        // The schedule and cost columns call this helper with field names rather than a row, so it
        // works on dataOut itself.
        IssueCustomField issueCustomField = new IssueCustomField(dataOut);
        // One status map serves both the mark column and the status column, and a status code that
        // is missing from the map shows as null text.
        LinkedHashMap<String, String> applyStatus = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);

        UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataOut);
        IssueMarkFieldBuilder markFieldBuilder = new IssueMarkFieldBuilder(IssueApplyFlowEntity.IssueApplyTypeEnum.任务, "apply_no_");
        dataStyle.addField("mark_").setName("标记").setWidth(4).setAlignCenter()
                .onGetText(data -> markFieldBuilder.issueBuild(data.source(), applyStatus));

        // The sequence number is dataOut's current record number, the position of the row being
        // rendered.
        dataStyle.addField("incr_")
                .setName("序").setWidth(2).setAlignCenter()
                .onGetText(data -> String.valueOf(dataOut.recNo()));

        dataStyle.addField("parent_")
                .setName("上级任务号").setWidth(4).setAlignCenter()
                .onGetText(data -> {
                    // The parent task number links to FrmIssueApply.modify in a new tab, with the
                    // parent's number as applyNo.
                    UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                            .put("applyNo", data.source().getString("parent_"))
                            .build().setTarget("_blank");
                    return UIUrl.html(url, data.source().getString("parent_"));
                });

        dataStyle.addField("apply_no_").setName("任务号").setWidth(4).setAlignCenter()
                .onGetText(data -> {
                    UIDiv uiDiv = new UIDiv(null);
                    // An empty task number produces an empty div. Otherwise the classify value,
                    // when present, is put before the link in brackets, for example "[bug] "
                    // followed by the number.
                    if (!Utils.isEmpty(data.source().getString("apply_no_"))) {
                        UISpan span = new UISpan(uiDiv);
                        if (!Utils.isEmpty(data.source().getString("apply_classify_"))) {
                            span.setText("[" + data.source().getString("apply_classify_") + "] ");
                        }
                        UIUrl url = new UIUrl(uiDiv);
                        url.setText(data.source().getString("apply_no_"))
                                .setSite("FrmIssueApply.modify")
                                .putParam("applyNo", data.source().getString("apply_no_"));

                    }
                    return uiDiv.toString();
                });
        dataStyle.addField("title_").setName("标题").setWidth(20);
        dataStyle.addField("duty_user_name").setName("责任人").setWidth(3);
        dataStyle.addField("status_").setWidth(3).setName("状态").setAlignCenter()
                .onGetText(data -> applyStatus.get(data.source().getString("status_")));
        dataStyle.addField("level_").setName("优先级").setWidth(3).setAlignCenter();
        dataStyle.addField("project_").setName("项目").setWidth(4).setAlignCenter();
        dataStyle.addField("schedule_time_").setName("预计完成").setWidth(4).setAlignCenter()
                .onGetText(data -> issueCustomField.buildScheduleTime("schedule_time_", "status_"));
        dataStyle.addField("duration_").setName("预计工时").setWidth(3).setAlignCenter();
        dataStyle.addField("cost_time_").setName("当前耗时").setWidth(3).setAlignCenter()
                .onGetText(data -> issueCustomField.buildCostTime("cost_time_", "duration_"));

        // The "备注" link opens this form's modify method in a new tab and passes the row's
        // apply_no_, which modify then reads through page.getValue.
        dataStyle.addField("opera").setAlignCenter()
                .onGetText(data -> {
                    UrlRecord url = UrlRecord.builder("FrmIssueMine.modify")
                            .put("apply_no_", data.source().getString("apply_no_"))
                            .build().setTarget("_blank");
                    return UIUrl.html(url, "备注");
                });

        UIToolbar toolbar = page.getToolBar(this);
        UISheetExportUrl section = new UISheetExportUrl(toolbar);
        // The export URL carries the search service id and its export key, which points
        // exportExcel at the same query that produced this list.
        section.addUrl()
                .setName("导出我的关注任务")
                .setSite(String.format("%s.exportExcel", this.getClass().getSimpleName()))
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());

        UIForm uiForm = new UIForm(page.getContent());
        // The operation column gets its header and width only on the desktop grid, where the
        // default sequence column is hidden because incr_ already numbers the rows.
        if (!getClient().isPhone()) {
            dataStyle.getFieldStyle("opera").setName("操作").setWidth(3);
            dataStyle.getFieldStyle("title_").setName("标题");
            new UIGridView(uiForm)
                    .setColumnItHidden(true)
                    .setDataStyle(dataStyle);
        } else {
            // 添加列
            dataStyle.addFieldIt();

            UIPhoneView phoneView = new UIPhoneView(page.getContent())
                    .setDataStyle(dataStyle);
            // Each phone card starts with project and operation in a grid row, then task number
            // with mark, title, schedule with responsible user, priority with status, and
            // estimated with current hours.
            phoneView.addGrid(9, 1).addCell("project_", "opera");
            phoneView.addLine().addCell("apply_no_", "mark_");
            phoneView.addLine().addCell("title_");
            phoneView.addLine().addCell("schedule_time_", "duty_user_name");
            phoneView.addLine().addCell("level_", "status_");
            phoneView.addLine().addCell("duration_", "cost_time_");
        }
    }

    @Description("修改页面")
    public IPage modify() {
        Vine012Upload page = new Vine012Upload(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("修改关注信息");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueMine")) {

            // The task number is read through page.getValue with the shared buffer, the same way
            // execute reads msg.
            String applyNo = page.getValue(buff, "apply_no_");

            UIFormVertical form = page.createForm();
            form.setAction("FrmIssueMine.modify");

            ServiceSign svr = AdminServices.SvrIssueMine.download.callRemote(new CenterToken(this),
                    DataRow.of("apply_no_", applyNo));

            // If the download fails, the page returns with only the service message and no fields.
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }
            // The form is bound to the downloaded record, so the fields below start with the
            // task's stored remarks.
            form.setRecord(svr.dataOut().current());

            new StringField(form, "任务编号", "apply_no_").setShowStar(true).setReadonly(true);
            new TextAreaField(form, "备注1", "remark1_").setRows(6);
            new TextAreaField(form, "备注2", "remark2_").setRows(6);
            new TextAreaField(form, "备注3", "remark3_").setRows(6);

            UIFooter footer = page.getFooter();
            // The button submits the form with the 'modify' marker, and that submission is what
            // makes readAll below return a non-empty value.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // On the first load readAll returns empty, so the record is only displayed; a submit
            // returns non-empty and triggers the save.
            String opera = form.readAll();

            if (!Utils.isEmpty(opera)) {
                // The whole current record goes to the service, including apply_no_ and the three
                // remarks read from the request.
                ServiceSign svr2 = AdminServices.SvrIssueMine.modify.callRemote(new CenterToken(this), form.current());
                if (svr2.isFail()) {
                    return page.setMessage(svr2.dataOut().message());
                }
                // The success text is stored in the buffer and then shown and cleared just below,
                // which is the same one-time message pattern that execute uses.
                buff.setValue("msg", "修改成功");
            }
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage modifyType() {
        JsonPage page = new JsonPage(this);
        // Both values come straight from the request, and only apply_no_ is required. type_ is
        // passed on as given, even when it is empty.
        String applyNo = getRequest().getParameter("apply_no_");
        String type = getRequest().getParameter("type_");

        if (Utils.isEmpty(applyNo)) {
            page.setResultMessage(false, "任务编号不允许为空");
            return page;
        }

        ServiceSign svr = AdminServices.SvrIssueMine.modify.callRemote(new CenterToken(this),
                DataRow.of("apply_no_", applyNo,
                        "type_", type));
        // On failure the callback sets result false with the service's own message. On success
        // only result true is added.
        if (!svr.isFail(msg -> page.setResultMessage(false, svr.dataOut().message()))) {
            page.put("result", true);
        }
        return page;
    }

    public IPage exportExcel() throws WorkingException {
        ExportExcelQueue export = new ExportExcelQueue(this);
        // The export request is tagged with Original.CSP before it is queued. It is named after
        // this class, with this method as its target.
        export.headIn("original", Original.CSP);
        return export.export(this.getClass().getSimpleName(), "FrmIssueMine.exportExcel");
    }

    /**
     * Function dispatch is delegated to the default handler of CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
