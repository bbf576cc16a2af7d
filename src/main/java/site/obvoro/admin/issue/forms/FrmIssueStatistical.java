/*
 * Builds a task statistics report page and five drill-down task lists for the web and phone
 * clients. execute() downloads departments to build a tab filter and merges the chosen department
 * into a query row. It sends that row to the remote issue statistics service and shows the
 * returned counts in a grid, each count linking to total, sevenAdd, unfinish, normal or delay.
 * Each of those five methods builds the same search form and list layout, calls its own remote
 * search, and differs only in title, form action and service. All six methods open a MemoryBuffer
 * keyed by the user code and the name "FrmIssueStatistical", so they share one per-user store for
 * the department choice and a one-shot "msg" value.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.phone.UIPhoneView;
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

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyDetailEntity;
import site.obvoro.common.core.BufferType;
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
 * Spring's prototype scope gives a new form instance each time the bean is requested, so local
 * page objects are never shared between requests; the Permission annotation gates every entry
 * point behind "issue.task.manage".
 */
@Description("任务统计报表，可查看任务统计信息及各项数据明细")
@Component
@Scope("prototype")
@Webform(module = "Task", name = "任务统计报表", group = MenuGroupEnum.管理报表)
@Permission("issue.task.manage")
public class FrmIssueStatistical extends CustomForm {
    /**
     * Builds the summary report: departments feed the tab filter, request and buffered values fill
     * dataRow, and dataRow goes to the remote statistics call. The result set drives a grid whose
     * count cells link to the detail methods below. The buffer opened here is closed in the
     * finally block on every exit path, including the early return when the service fails.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计任务数据");
        // Departments are read through a local call filtered by DeptLevel_ "8" and Disable_ false;
        // the result is used only to build the tab options further down.
        DataSet deptSet = PdmServices.TAppDept.Download
                .callLocal(this, DataRow.of("DeptLevel_", "8","Disable_",false)).dataOut();
        // The key string equals FrmIssueStatistical.class.getSimpleName(), which the detail
        // methods use, so all of them read and write the same per-user buffer.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmIssueStatistical");
        try {
        // 构建查询表单
        VuiForm form = new VuiForm(jspPage.getContent());
        form.strict(false);
        // The same DataRow object is later filled by readAll and the duty_dept_ override, then
        // sent unchanged to searchIssueStatistical, so any key set on it reaches the service.
        DataRow dataRow = new DataRow();
        form.dataRow(dataRow);
        form.buffer(buff);
        // The phone template id is fixed to this class name, while the id set just below for other
        // clients uses the runtime class name. The second call replaces the first whenever
        // isPhone() is false.
        form.templateId(String.join("_", FrmIssueStatistical.class.getSimpleName(), "form"));
        if (!isPhone()) {
            form.templateId(String.join("_", this.getClass().getSimpleName(), "form_pc"));
        }
            // With no departments the tab block is never added, but duty_dept_ is still written
            // into the row below, so the query runs with an empty department.
            if (!deptSet.eof()) {
                // LinkedHashMap keeps insertion order, so the empty key labelled "全部" stays the
                // first tab and departments follow in download order. A repeated Code_ replaces
                // the earlier name but keeps the first position.
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (deptSet.fetch()) {
                    deptMap.put(deptSet.getString("Code_"), deptSet.getString("Name_"));
                }
                // The tab block is bound to the duty_dept_ field, so picking a tab sets that key
                // when the form is read back.
                form.addBlock(new SsrFormStyleExtends().getTabs("duty_dept_")).toMap(deptMap);
            }

        // 读取配置导入选择框
        form.loadConfig(this);
        // 转入查询条件
        form.readAll(getRequest(), "submit");
        // The department is read back through the page and buffer and written again after readAll,
        // so this value wins over the one readAll set. An empty or null result becomes "", e.g. no
        // tab chosen yields duty_dept_ = "", and the service never receives null for this key.
        form.dataRow().setValue("duty_dept_",
        Utils.isEmpty(jspPage.getValue(buff, "duty_dept_")) ? "" : jspPage.getValue(buff, "duty_dept_"));
        // The remote call carries a CenterToken built from this form and the query row; nothing
        // from the department download is passed except through duty_dept_.
        ServiceSign svr = AdminServices.SvrIssueInfo.searchIssueStatistical
                .callRemote(new CenterToken(this), dataRow);
        // On failure the service message is shown through setMessage and the page is returned
        // without a grid; the finally block still closes the buffer.
        if (svr.isFail(jspPage::setMessage))
            return jspPage;
        DataSet dataSet = svr.dataOut();

        // 拼装数据表格
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        new ItField(grid);
        AbstractField dept = null;
        // The check reads "dept" from the data set's current record. If that value is empty, no
        // department column is added for any row and dept stays null. The phone branch repeats the
        // same test before touching dept.
        if(!dataSet.getString("dept").isEmpty()){
            dept = new StringField(grid, "部门", "dept", 3).setAlign("center");
        }
        DoubleField col2=new DoubleField(grid,"总任务数","total",3);
        // The URL lambda ignores the record, so every row's total links to the same detail page
        // with no department or row key. The detail page filters only by what its own search form
        // and the buffer hold.
        col2.createUrl((record,url) -> {
                    url.setSite("FrmIssueStatistical.total");
        });
        // As with total, every row links to the same sevenAdd page regardless of which row was
        // clicked.
        DoubleField col3=new DoubleField(grid,"近七天新增任务","sevenadd",3);
        col3.createUrl(((record, url) -> {
            url.setSite("FrmIssueStatistical.sevenAdd");
        }));
        DoubleField col4=new DoubleField(grid,"所有待完成任务","unfinish",3);
        col4.createUrl(((record, url) -> {
            url.setSite("FrmIssueStatistical.unfinish");
        }));
        DoubleField col5=new DoubleField(grid,"交期正常任务","normal",3);
        col5.createUrl(((record, url) -> {
            url.setSite("FrmIssueStatistical.normal");
        }));
        DoubleField col6=new DoubleField(grid,"交期延误任务","delay",3);
        col6.createUrl(((record, url) -> {
            url.setSite("FrmIssueStatistical.delay");
        }));
        // The two average columns get no link, so they are display-only on every client.
        DoubleField col8 =new DoubleField(grid,"平均延误天数","avgdelay",3);
        DoubleField col9 =new DoubleField(grid,"平均完成天数","avgnormal",3);

        // On phone clients each linked column's URL is cleared and replaced by custom text: a flex
        // row with the label on the left and the value on the right. Each column is then placed on
        // its own grid line, so a record reads as a vertical card rather than a table row.
        if (this.getClient().isPhone()) {
            col2.createUrl(null);
            col2.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("总任务数");
                // Counts are printed with getInt, e.g. total 12 renders "12", and the link goes to
                // the same detail page the desktop cell uses.
                new UIUrl(div).setText(String.valueOf(ds.getInt("total")))
                        .setSite("FrmIssueStatistical.total");
                html.print(div.toString());
            }).setShortName("");
            col3.createUrl(null);
            col3.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("近七天新增任务");
                new UIUrl(div).setText(String.valueOf(ds.getInt("sevenadd")))
                        .setSite("FrmIssueStatistical.sevenAdd");
                html.print(div.toString());
            }).setShortName("");
            col4.createUrl(null);
            col4.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("所有待完成任务");
                new UIUrl(div).setText(String.valueOf(ds.getInt("unfinish")))
                        .setSite("FrmIssueStatistical.unfinish");
                html.print(div.toString());
            }).setShortName("");
            col5.createUrl(null);
            col5.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("交期正常任务");
                new UIUrl(div).setText(String.valueOf(ds.getInt("normal")))
                        .setSite("FrmIssueStatistical.normal");
                html.print(div.toString());
            }).setShortName("");
            col6.createUrl(null);
            col6.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("交期延误任务");
                new UIUrl(div).setText(String.valueOf(ds.getInt("delay")))
                        .setSite("FrmIssueStatistical.delay");
                html.print(div.toString());
            }).setShortName("");
            col8.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("平均延误天数");
                // Averages use getDouble and String.valueOf, so 2.5 renders "2.5" and a whole 3
                // renders "3.0".
                new UISpan(div).setText(String.valueOf(ds.getDouble("avgdelay")));
                html.print(div.toString());
            }).setShortName("");
            col9.createText((ds,html) -> {
                var div = new UIDiv(null);
                div.setCssStyle("display: flex;justify-content: space-between;");
                new UISpan(div).setText("平均完成天数");
                new UISpan(div).setText(String.valueOf(ds.getDouble("avgnormal")));
                html.print(div.toString());
            }).setShortName("");
            // This repeats the test made when the column was created, which is what guarantees
            // dept is non-null when createText is called on it.
            if(!(dataSet.getString("dept").isEmpty())){
                dept.createText((ds,html) -> {
                    var div = new UIDiv(null);
                    div.setCssStyle("display: flex;justify-content: space-between;");
                    new UISpan(div).setText("部门");
                    new UISpan(div).setText(ds.getString("dept"));
                    html.print(div.toString());
                }).setShortName("");
                // The department line is added before the count lines, so it heads each phone card
                // when present.
                grid.addLine().addItem(dept).setTable(true);
            }

            // Line order here fixes the card order: total, seven-day new, unfinished, on-time,
            // delayed, then the two averages.
            grid.addLine().addItem(col2).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
            grid.addLine().addItem(col4).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col8).setTable(true);
            grid.addLine().addItem(col9).setTable(true);
        }

            // A message left in the buffer under "msg" is shown once and then cleared, so it does
            // not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            // Closing here covers the normal return, the early return after a failed service call
            // and any thrown exception.
            buff.close();
        }
    }

    /**
     * Lists all tasks behind the total count. It builds navigation links, a department and
     * row-limit search form that posts back to itself, calls searchTotal, and renders the rows as
     * a grid, plus a phone view on phone clients. Unlike execute, a failed service call throws
     * from getDataOutElseThrow instead of showing a message.
     */
    public IPage total() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        // Only this detail page adds the phone stylesheet; the other four build the same layout
        // without it.
        page.addCssFile("css/FrmIssuePhone.css");
        UIHeader header = page.getHeader();
        header.setPageTitle("总任务数");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("总任务数");

        // The sheet links reach all five detail lists, including this one, so a user can switch
        // lists without going back to the summary.
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmIssueStatistical.total").setName("总任务数");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.sevenAdd").setName("近七天新增任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.unfinish").setName("所有待完成任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.normal").setName("交期正常任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.delay").setName("交期延误任务");

        // try-with-resources closes the shared buffer on every exit path, including the exception
        // thrown by getDataOutElseThrow.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueStatistical.class.getSimpleName())) {
            // 构造搜寻表单
            UIFormHorizontal search = page.createSearch(buff);
            // Posting the search back to the same method keeps the user on this list after
            // pressing the query button.
            search.setAction("FrmIssueStatistical.total");

            // The department field is read-only, so its value changes only through the department
            // dialog. The line below seeds it from the buffer's "dept_code_" entry.
            AbstractField fdDept = new CodeNameField(search, "责任部门", "dept_code_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            search.current().setValue(fdDept.getField(), buff.getString("dept_code_"));

            new StringField(search, "载入笔数", "MaxRecord_");
            // Defaults are set before readAll, so values read from the request are applied after
            // them; with nothing submitted, 500 is what reaches the service.
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // The whole current search row, department and MaxRecord_ included, is the service's
            // input.
            DataSet dataSet = AdminServices.SvrIssueInfo.searchTotal.callRemote(new CenterToken(this),
                    search.current()).getDataOutElseThrow();

            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            // Field names ending in "__name" are display values that must come back from the
            // service, since nothing on this page computes them.
            dataStyle.addFieldIt();
            dataStyle.addField("level_").setName("优先级").setWidth(2).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(5);
            // Each title links to FrmIssueApply.modify with the row's apply_no_, opened in a new
            // browser tab, so the list stays open.
            dataStyle.addField("title_").setName("标题").setWidth(27).onGetText(data -> {
                UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                return UIUrl.html(url, data.source().getString("title_"));
            });
            // The numeric task type is shown through the ApplyTaskTypeEnum mapping that dataStyle
            // provides.
            dataStyle.addField("type_").setName("任务类型").setWidth(3).setAlignCenter()
                    .onGetText(dataStyle.getEnum(IssueApplyDetailEntity.ApplyTaskTypeEnum.class));
            dataStyle.addField("issue_").setName("任务代码").setWidth(5).setAlignCenter();
            dataStyle.addField("dept_code__name").setName("责任部门").setWidth(4).setAlignCenter();
            dataStyle.addField("assignee__name").setName("责任人").setWidth(4).setAlignCenter();
            dataStyle.addField("applicant__name").setName("提报人").setWidth(4).setAlignCenter();
            dataStyle.addField("filing_date_").setName("提报时间").setWidth(4).setAlignCenter();
            dataStyle.addField("schedule_time_").setName("预计完成时间").setWidth(4).setAlignCenter();
            dataStyle.addField("practical_time_").setName("实际完成时间").setWidth(4).setAlignCenter();
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // Map.get returns null for a status code not in the default map, so such a row shows
            // no status text rather than failing.
            dataStyle.addField("status_").setWidth(4).setName("任务状态").setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            UIForm uiForm = new UIForm(page.getContent());
            // The grid view renders every row with the column widths and alignment set on
            // dataStyle above.
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // Phone视图
            if (this.getClient().isPhone()) {
                // The phone view reuses the same dataStyle and groups fields into lines per
                // record, such as priority with type and task code with status.
                UIPhoneView phoneView = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                phoneView.addLine().addCell("title_");
                phoneView.addLine().addCell("level_", "type_");
                phoneView.addLine().addCell("dept_code_", "duty_user_");
                phoneView.addLine().addCell("filing_date_");
                phoneView.addLine().addCell("schedule_time_");
                phoneView.addLine().addCell("practical_time_");
                phoneView.addLine().addCell("issue_", "status_");
                phoneView.addLine();
            }

            // The same one-shot "msg" handling as in execute: shown once, then cleared from the
            // shared buffer.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }


    /**
     * Same layout and search form as total, but the rows come from searchSevenAdd and the form
     * posts back to sevenAdd.
     */
    public IPage sevenAdd() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("近七天新增任务");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("近七天新增任务");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmIssueStatistical.total").setName("总任务数");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.sevenAdd").setName("近七天新增任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.unfinish").setName("所有待完成任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.normal").setName("交期正常任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.delay").setName("交期延误任务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueStatistical.class.getSimpleName())) {
            // 构造搜寻表单
            UIFormHorizontal search = page.createSearch(buff);
            // The action must name this method; pointing it elsewhere would send the query to a
            // different list.
            search.setAction("FrmIssueStatistical.sevenAdd");

            AbstractField fdDept = new CodeNameField(search, "责任部门", "dept_code_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            search.current().setValue(fdDept.getField(), buff.getString("dept_code_"));

            new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // The same search row as total goes out, so the department and row limit apply in the
            // same way; a failure throws.
            DataSet dataSet = AdminServices.SvrIssueInfo.searchSevenAdd.callRemote(new CenterToken(this),
                    search.current()).getDataOutElseThrow();

            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            dataStyle.addFieldIt();
            dataStyle.addField("level_").setName("优先级").setWidth(2).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(5);
            dataStyle.addField("title_").setName("标题").setWidth(27).onGetText(data -> {
                UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                return UIUrl.html(url, data.source().getString("title_"));
            });
            dataStyle.addField("type_").setName("任务类型").setWidth(3).setAlignCenter()
                    .onGetText(dataStyle.getEnum(IssueApplyDetailEntity.ApplyTaskTypeEnum.class));
            dataStyle.addField("issue_").setName("任务代码").setWidth(5).setAlignCenter();
            dataStyle.addField("dept_code__name").setName("责任部门").setWidth(4).setAlignCenter();
            dataStyle.addField("assignee__name").setName("责任人").setWidth(4).setAlignCenter();
            dataStyle.addField("applicant__name").setName("提报人").setWidth(4).setAlignCenter();
            dataStyle.addField("filing_date_").setName("提报时间").setWidth(4).setAlignCenter();
            dataStyle.addField("schedule_time_").setName("预计完成时间").setWidth(4).setAlignCenter();
            dataStyle.addField("practical_time_").setName("实际完成时间").setWidth(4).setAlignCenter();
            // The status map is built once per request and shared by every row's lookup.
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            dataStyle.addField("status_").setWidth(4).setName("任务状态").setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // Phone视图
            if (this.getClient().isPhone()) {
                UIPhoneView phoneView = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                phoneView.addLine().addCell("title_");
                phoneView.addLine().addCell("level_", "type_");
                phoneView.addLine().addCell("dept_code_", "duty_user_");
                phoneView.addLine().addCell("filing_date_");
                phoneView.addLine().addCell("schedule_time_");
                phoneView.addLine().addCell("practical_time_");
                phoneView.addLine().addCell("issue_", "status_");
                phoneView.addLine();
            }

            // A message stored by any of the six methods under the shared key is shown here and
            // cleared.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Same layout as total, backed by searchUnfinish and posting back to unfinish.
     */
    public IPage unfinish() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("所有待完成任务");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("所有待完成任务");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmIssueStatistical.total").setName("总任务数");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.sevenAdd").setName("近七天新增任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.unfinish").setName("所有待完成任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.normal").setName("交期正常任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.delay").setName("交期延误任务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueStatistical.class.getSimpleName())) {
            // 构造搜寻表单
            UIFormHorizontal search = page.createSearch(buff);
            // Posting back here keeps the unfinished list open after each query.
            search.setAction("FrmIssueStatistical.unfinish");

            AbstractField fdDept = new CodeNameField(search, "责任部门", "dept_code_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            search.current().setValue(fdDept.getField(), buff.getString("dept_code_"));

            new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // The data comes from searchUnfinish; the grid and phone columns below match the other
            // lists, so rows from this service need the same field names.
            DataSet dataSet = AdminServices.SvrIssueInfo.searchUnfinish.callRemote(new CenterToken(this),
                    search.current()).getDataOutElseThrow();

            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            dataStyle.addFieldIt();
            dataStyle.addField("level_").setName("优先级").setWidth(2).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(5);
            dataStyle.addField("title_").setName("标题").setWidth(27).onGetText(data -> {
                UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                return UIUrl.html(url, data.source().getString("title_"));
            });
            dataStyle.addField("type_").setName("任务类型").setWidth(3).setAlignCenter()
                    .onGetText(dataStyle.getEnum(IssueApplyDetailEntity.ApplyTaskTypeEnum.class));
            dataStyle.addField("issue_").setName("任务代码").setWidth(5).setAlignCenter();
            dataStyle.addField("dept_code__name").setName("责任部门").setWidth(4).setAlignCenter();
            dataStyle.addField("assignee__name").setName("责任人").setWidth(4).setAlignCenter();
            dataStyle.addField("applicant__name").setName("提报人").setWidth(4).setAlignCenter();
            dataStyle.addField("filing_date_").setName("提报时间").setWidth(4).setAlignCenter();
            dataStyle.addField("schedule_time_").setName("预计完成时间").setWidth(4).setAlignCenter();
            dataStyle.addField("practical_time_").setName("实际完成时间").setWidth(4).setAlignCenter();
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            dataStyle.addField("status_").setWidth(4).setName("任务状态").setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // Phone视图
            if (this.getClient().isPhone()) {
                // The phone card layout is identical across the five lists.
                UIPhoneView phoneView = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                phoneView.addLine().addCell("title_");
                phoneView.addLine().addCell("level_", "type_");
                phoneView.addLine().addCell("dept_code_", "duty_user_");
                phoneView.addLine().addCell("filing_date_");
                phoneView.addLine().addCell("schedule_time_");
                phoneView.addLine().addCell("practical_time_");
                phoneView.addLine().addCell("issue_", "status_");
                phoneView.addLine();
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Same layout as total, backed by the service named searchNomal and posting back to normal.
     */
    public IPage normal() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("交期正常任务");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("交期正常任务");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmIssueStatistical.total").setName("总任务数");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.sevenAdd").setName("近七天新增任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.unfinish").setName("所有待完成任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.normal").setName("交期正常任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.delay").setName("交期延误任务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueStatistical.class.getSimpleName())) {
            // 构造搜寻表单
            UIFormHorizontal search = page.createSearch(buff);
            // The form action targets normal, so repeated queries stay on this list.
            search.setAction("FrmIssueStatistical.normal");

            AbstractField fdDept = new CodeNameField(search, "责任部门", "dept_code_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            search.current().setValue(fdDept.getField(), buff.getString("dept_code_"));

            new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // The service name is spelled searchNomal on the service side, and this call must
            // match it.
            DataSet dataSet = AdminServices.SvrIssueInfo.searchNomal.callRemote(new CenterToken(this),
                    search.current()).getDataOutElseThrow();

            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            dataStyle.addFieldIt();
            dataStyle.addField("level_").setName("优先级").setWidth(2).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(5);
            dataStyle.addField("title_").setName("标题").setWidth(27).onGetText(data -> {
                UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                return UIUrl.html(url, data.source().getString("title_"));
            });
            dataStyle.addField("type_").setName("任务类型").setWidth(3).setAlignCenter()
                    .onGetText(dataStyle.getEnum(IssueApplyDetailEntity.ApplyTaskTypeEnum.class));
            dataStyle.addField("issue_").setName("任务代码").setWidth(5).setAlignCenter();
            dataStyle.addField("dept_code__name").setName("责任部门").setWidth(4).setAlignCenter();
            dataStyle.addField("assignee__name").setName("责任人").setWidth(4).setAlignCenter();
            dataStyle.addField("applicant__name").setName("提报人").setWidth(4).setAlignCenter();
            dataStyle.addField("filing_date_").setName("提报时间").setWidth(4).setAlignCenter();
            dataStyle.addField("schedule_time_").setName("预计完成时间").setWidth(4).setAlignCenter();
            dataStyle.addField("practical_time_").setName("实际完成时间").setWidth(4).setAlignCenter();
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            dataStyle.addField("status_").setWidth(4).setName("任务状态").setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // Phone视图
            if (this.getClient().isPhone()) {
                // The phone view adds cards for each record on phone clients, in addition to the
                // grid view built above.
                UIPhoneView phoneView = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                phoneView.addLine().addCell("title_");
                phoneView.addLine().addCell("level_", "type_");
                phoneView.addLine().addCell("dept_code_", "duty_user_");
                phoneView.addLine().addCell("filing_date_");
                phoneView.addLine().addCell("schedule_time_");
                phoneView.addLine().addCell("practical_time_");
                phoneView.addLine().addCell("issue_", "status_");
                phoneView.addLine();
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }
    /**
     * Same layout as total, backed by searchDelay and posting back to delay.
     */
    public IPage delay() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("交期延误任务");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("交期延误任务");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl().setSite("FrmIssueStatistical.total").setName("总任务数");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.sevenAdd").setName("近七天新增任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.unfinish").setName("所有待完成任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.normal").setName("交期正常任务");
        sheetUrl.addUrl().setSite("FrmIssueStatistical.delay").setName("交期延误任务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmIssueStatistical.class.getSimpleName())) {
            // 构造搜寻表单
            UIFormHorizontal search = page.createSearch(buff);
            // The form action targets delay, so repeated queries stay on this list.
            search.setAction("FrmIssueStatistical.delay");

            AbstractField fdDept = new CodeNameField(search, "责任部门", "dept_code_").setDialog("showDepartmentDialog")
                    .setReadonly(true);
            search.current().setValue(fdDept.getField(), buff.getString("dept_code_"));

            new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // The data comes from searchDelay; as in the other lists, a failed call throws rather
            // than setting a page message.
            DataSet dataSet = AdminServices.SvrIssueInfo.searchDelay.callRemote(new CenterToken(this),
                    search.current()).getDataOutElseThrow();

            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            dataStyle.addFieldIt();
            dataStyle.addField("level_").setName("优先级").setWidth(2).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(5);
            dataStyle.addField("title_").setName("标题").setWidth(27).onGetText(data -> {
                UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                        .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                return UIUrl.html(url, data.source().getString("title_"));
            });
            dataStyle.addField("type_").setName("任务类型").setWidth(3).setAlignCenter()
                    .onGetText(dataStyle.getEnum(IssueApplyDetailEntity.ApplyTaskTypeEnum.class));
            dataStyle.addField("issue_").setName("任务代码").setWidth(5).setAlignCenter();
            dataStyle.addField("dept_code__name").setName("责任部门").setWidth(4).setAlignCenter();
            dataStyle.addField("assignee__name").setName("责任人").setWidth(4).setAlignCenter();
            dataStyle.addField("applicant__name").setName("提报人").setWidth(4).setAlignCenter();
            dataStyle.addField("filing_date_").setName("提报时间").setWidth(4).setAlignCenter();
            dataStyle.addField("schedule_time_").setName("预计完成时间").setWidth(4).setAlignCenter();
            dataStyle.addField("practical_time_").setName("实际完成时间").setWidth(4).setAlignCenter();
            // Status codes are translated with the same default map used by the other lists.
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            dataStyle.addField("status_").setWidth(4).setName("任务状态").setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);

            // Phone视图
            if (this.getClient().isPhone()) {
                UIPhoneView phoneView = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                phoneView.addLine().addCell("title_");
                phoneView.addLine().addCell("level_", "type_");
                phoneView.addLine().addCell("dept_code_", "duty_user_");
                phoneView.addLine().addCell("filing_date_");
                phoneView.addLine().addCell("schedule_time_");
                phoneView.addLine().addCell("practical_time_");
                phoneView.addLine().addCell("issue_", "status_");
                phoneView.addLine();
            }

            // The one-shot message is cleared after display so it does not reappear on the next
            // load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }
    /**
     * Every function id is handed to the base class's callDefault, so the ids used in links, such
     * as total or delay, are resolved there.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
