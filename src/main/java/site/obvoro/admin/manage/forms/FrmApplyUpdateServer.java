/*
 * Serves web pages for server update requests: a searchable list with per-status counts, an edit
 * page, an add page and a copy action, each backed by a remote SvrApplyUpdateServer service called
 * with a CenterToken. The list links each row to modify by update_no_. The edit page saves and
 * then redirects back to itself. The copy action fills the add page with the copied request, and a
 * saved addition redirects to the new request's edit page. Pages pass data through per-user
 * MemoryBuffer entries named after the form: "msg" carries a one-shot message, "update_no_" the
 * request being edited, and "append" the JSON of a copied request.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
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
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.ApplyUpdateServerEntity;
import site.obvoro.admin.manage.entity.ApplyUpdateServerEntity.UpdateServerStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 更新申请
 */
@Webform(module = "Task", name = "更新申请表", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmApplyUpdateServer extends CustomForm {

    /**
     * Builds the list page in this order: search fields, status counts, matching rows and then the
     * grid. Both remote calls send the same search record, so the counts and the rows follow the
     * same filters.
     */
    @Override
    public IPage execute() throws Exception {
        // 页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("更新申请表");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 页脚
        UIFooter footer = jspPage.getFooter();
        // The add button opens append, which shows an empty form unless copy has filled the
        // "append" buffer.
        footer.addButton("增加", "FrmApplyUpdateServer.append");

        // The buffer is keyed by user code and form name, so each user's list state is kept apart
        // from the edit and add pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmApplyUpdateServer")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmApplyUpdateServer");
            DateField dateForm = new DateField(search, "起始日期", "AppDateFrom_");
            dateForm.setRequired(true);
            dateForm.setPlaceholder("yyyy-MM-dd");
            dateForm.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Today's date is put into the record before search.readAll runs, so the request can
            // still replace it.
            search.current().setValue(dateForm.getField(), new FastDate());
            DateField dateTo = new DateField(search, "截止日期", "AppDateTo_");
            dateTo.setRequired(true);
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate());
            // The empty key stands for all statuses; the other options are copied from the status
            // enum.
            new OptionField(search, "申请状态", "status_", 3).put("", "全部")
                    .copyValues(UpdateServerStatusEnum.values());
            // Each key is the name of one boolean server column on a request row.
            new OptionField(search, "服务器", "server_", 3).put("", "全部")
                    .put("war_", "war").put("oss_", "oss")
                    .put("csp_", "csp").put("app_", "app").put("job_", "job");
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs only after every search field is declared, because both remote calls
            // below send search.current().
            search.readAll();
            // 统计内容
            ServiceSign svr = AdminServices.SvrApplyUpdateServer.countByStatus.callRemote(new CenterToken(this),
                    search.current());
            // On failure the message is shown and the page returns with no grid.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UISheetUrl sheet = new UISheetUrl(toolbar);
            // A total that reads as 0 is shown as "0"; any other total uses its string form.
            String total = dataOut.head().getInt("total") == 0 ? "0" : dataOut.head().getString("total");
            // The "all" link sends an empty status_, which matches the empty "全部" search option.
            sheet.addUrl().setSite("FrmApplyUpdateServer?status_=")
                    .setName(String.join(":", "全部",
                            total));
            // Builds one link per status, using its ordinal as the status_ value. For example, if
            // the row with status_=2 has count 5, the link is "FrmApplyUpdateServer?status_=2"
            // named after the third constant plus ":5". A status with no row gets ":0".
            for (int i = 0; i < UpdateServerStatusEnum.values().length; i++) {
                String count = dataOut.locate("status_", i) ? dataOut.getString("count") : "0";
                sheet.addUrl()
                        .setSite(String.format("FrmApplyUpdateServer?status_=%s", i))
                        .setName(
                                String.join(":",
                                        UpdateServerStatusEnum.values()[i].name(), count));
            }
            // Fetches the matching requests; unlike the count call, a failure here returns the
            // page with only the service message.
            ServiceSign svr2 = AdminServices.SvrApplyUpdateServer.search.callRemote(new CenterToken(this), search.current());
            if (svr2.isFail()) {
                return jspPage.setMessage(svr2.dataOut().message());
            }
            DataSet dataOut2 = svr2.dataOut();

            // 表格内容
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2);
            // With a page size of 10000, up to that many rows show on one page.
            grid.getPages().setPageSize(10000);
            // 序号列
            ItField it = new ItField(grid);
            AbstractField col3 = new StringField(grid, "申请部门", "dept_name_", 4).setAlign("center");
            AbstractField createName = new StringField(grid, "申请人", "create_name_", 6).setAlign("center");
            // Shows the creation time above the creator's name; both values are escaped because
            // they are printed straight into the HTML.
            createName.createText((record, html) -> {
                html.print(String.join("<br>", escapeHtml(record.getString("create_time_")),
                        escapeHtml(record.getString("create_name_"))));
            });
            AbstractField col4 = new StringField(grid, "服务器", "server_", 5);
            // Joins the names of the servers whose flags are true with "-". For example, war_ and
            // app_ true gives "war-app", and no flags gives an empty cell.
            col4.createText((record, html) -> {
                List<String> list = new ArrayList<String>();
                if (record.getBoolean("war_"))
                    list.add("war");
                if (record.getBoolean("oss_"))
                    list.add("oss");
                if (record.getBoolean("csp_"))
                    list.add("csp");
                if (record.getBoolean("app_"))
                    list.add("app");
                if (record.getBoolean("job_"))
                    list.add("job");
                html.print(String.join("-", list));
            });
            AbstractField sqlNo = new StringField(grid, "sql编号", "sql_no_", 3).setAlign("center");
            // The SQL number opens its script page in a new tab.
            sqlNo.createUrl((DataRow record, UIUrl url) -> {
                url.setSite("FrmSqlScript.modify").putParam("sql_no_",
                        record.getString("sql_no_")).setTarget("_blank");
            });
            StringField col2 = new StringField(grid, "申请标题", "title_", 15);
            RadioField col1 = new RadioField(grid, "申请状态", "status_", 4);
            DateTimeField operaTime = new DateTimeField(grid, "更新时间", "opera_time_");
            AbstractField updateUser = new StringField(grid, "更新人", "update_user_", 6).setAlign("center");
            updateUser.createText((record, html) -> {
                html.print(String.join("<br>", escapeHtml(record.getString("update_time_")),
                        escapeHtml(record.getString("update_name_"))));
            });
            // The status names come from the enum, matching the options in the search form.
            col1.add(UpdateServerStatusEnum.values()).setAlign("center");
            DoubleField failCount = new DoubleField(grid, "失败次数", "fail_count_", 3);
            StringField remark = new StringField(grid, "备注", "remark_", 8);
            // The operation link carries update_no_ to the edit page.
            AbstractField opera = new OperaField(grid).setField("opera").setValue("内容").createUrl(
                    (DataRow record, UIUrl url) -> {
                        url.setSite("FrmApplyUpdateServer.modify").putParam("update_no_",
                                record.getString("update_no_"));
                    });

            // On phones the columns are grouped in pairs into stacked lines; other clients keep
            // the column order in which they were declared.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2).setTable(true);
                grid.addLine().addItem(createName).setTable(true);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, opera).setTable(true);
                grid.addLine().addItem(operaTime, remark).setTable(true);
                grid.addLine().addItem(sqlNo, failCount).setTable(true);
            }

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears once.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one request by update_no_, shows it in a form, and saves it when an opera parameter is
     * posted. After a reviewed stage, the server flags keep their stored values.
     */
    @Description("修改更新状态")
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        jspPage.addCssFile("css/FrmApplyUpdateServer.css");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 页脚
        UIFooter footer = jspPage.getFooter();
        // help栏
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("服务器名中war表示强制打包");
        sheetHelp.addLine("状态为已复核才会开始更新");
        // The extra help line appears only when the server is not the master.
        if (!ServerConfig.isServerMaster())
            sheetHelp.addLine("beta更新job等于更新app");
        // The same buffer is written by append and copy ("msg") and read by copy ("update_no_").
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmApplyUpdateServer.modify")) {
            String updateNo = jspPage.getValue(buff, "update_no_");
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmApplyUpdateServer.modify");
            form.setCSSClass("modify");

            // An empty number stops the page before any remote call.
            if ("".equals(updateNo)) {
                jspPage.setMessage("更新号不允许为空");
                return jspPage;
            }
            // Downloads the request; its current row becomes the form's record below.
            ServiceSign svr = AdminServices.SvrApplyUpdateServer.download.callRemote(new CenterToken(this),
                    DataRow.of("update_no_", updateNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            {  // help区域
                UISheetHelp sheet = new UISheetHelp(toolbar);
                sheet.addLine("申请人员：%s", dataOut.getString("create_name_"));
                sheet.addLine("申请时间：%s", dataOut.getString("create_time_"));
                sheet.addLine("更新人员：%s", dataOut.getString("update_name_"));
                sheet.addLine("更新时间：%s", dataOut.getString("update_time_"));

                UISheetUrl sheetUrl = new UISheetUrl(toolbar);
                // "再来一次" leads to copy, which reads update_no_ from this page's buffer.
                sheetUrl.addUrl().setSite("FrmApplyUpdateServer.copy").setName("再来一次");
            }

            boolean appServer = false, cspServer = false,
                    jobServer = false, ossServer = false, warServer = false;
            form.setRecord(dataOut.current());
            // 位置也是在外面加载,因为下面有个判断一开始也需要
            BooleanField war = new BooleanField(form, "war", "war_");
            BooleanField oss = new BooleanField(form, "oss", "oss_");
            BooleanField csp = new BooleanField(form, "csp", "csp_");
            BooleanField app = new BooleanField(form, "app", "app_");
            BooleanField job = new BooleanField(form, "job", "job_");
            // On beta the job flag cannot be edited, which matches the help line about job and
            // app.
            if (ServerConfig.isServerBeta()) {
                job.setReadonly(true);
            }
            AbstractField dept = new StringField(form, "申请部门", "dept_").setReadonly(true);
            new OptionField(form, "状态", "status_").copyValues(UpdateServerStatusEnum.values());
            StringField sql = null;
            // When the request has an SQL number, the label becomes a link to its script page in a
            // new tab.
            if (form.current().hasValue("sql_no_")) {
                UrlRecord urlRecord = UrlRecord.builder("FrmSqlScript.modify")
                        .put("sql_no_", form.current().getString("sql_no_")).build();
                sql = new StringField(form, String.format("<a href='%s' target='_blank'>sql编号</a>", urlRecord.getUrl()),
                        "sql_no_");
            } else {
                sql = new StringField(form, "sql编号", "sql_no_");
            }
            new StringField(form, "更新时间", "opera_time_").setReadonly(true);
            new DoubleField(form, "失败次数", "fail_count_").setReadonly(true);
            StringField title = new StringField(form, "申请标题", "title_");
            TextAreaField remark = new TextAreaField(form, "备注", "remark_").setRows(10);
            new TextAreaField(form, "报错信息", "message_").setReadonly(true);

            // 若状态已大于待审核，则需要忽略前端的只读数据，并仅接受手动修改的值
            // 表单读取区域数据
            // The form shares its record with dataOut, so the stored status is kept before readAll
            // puts the posted status in its place.
            boolean reviewed = dataOut.getInt("status_") > ApplyUpdateServerEntity.UpdateServerStatusEnum.待审核.ordinal();
            // Only in the reviewed case are the five stored flags copied out, before readAll
            // replaces them in the shared record.
            if (reviewed) {
                appServer = form.current().getBoolean("app_");
                cspServer = form.current().getBoolean("csp_");
                jobServer = form.current().getBoolean("job_");
                ossServer = form.current().getBoolean("oss_");
                warServer = form.current().getBoolean("war_");
                // 如果已经过了待审核这步，那么就不允许系列布尔框变动
                // 注意也不能设置opera_time，status_状态等字段为只读，因为状态会变动，而前台展示该字段时将其设置为显式

                dept.setReadonly(true);
                app.setReadonly(true);
                csp.setReadonly(true);
                job.setReadonly(true);
                oss.setReadonly(true);
                war.setReadonly(true);
                title.setReadonly(true);
                remark.setReadonly(true);
                sql.setReadonly(true);
            }
            // 这里读取，会将前端传递的只读数据全部返回为空值
            form.readAll();
            // 处理只读数据
            if (reviewed) {
                // Puts the saved flags back so the save sends the stored servers, not blank
                // read-only values.
                form.current().setValue("app_", appServer)
                        .setValue("csp_", cspServer).setValue("job_", jobServer)
                        .setValue("oss_", ossServer).setValue("war_", warServer);
            }
            // The save button posts 'modify' under opera.
            String submit = getRequest().getParameter("opera");

            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // Any non-null opera triggers a save. update_no_ is written into the record here
            // because it is the key of the row to change.
            if (submit != null || "modify".equals(submit)) {
                ServiceSign svr2 = AdminServices.SvrApplyUpdateServer.modify.callRemote(new CenterToken(this),
                        form.current().setValue("update_no_", updateNo));
                if (svr2.isFail()) {
                    // Success and failure both store the message and redirect back with the same
                    // update_no_. The next plain request then shows the message once through the
                    // else branch.
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "FrmApplyUpdateServer.modify")
                            .put("update_no_", updateNo);
                }
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "FrmApplyUpdateServer.modify")
                        .put("update_no_", updateNo);
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty or prefilled request form and, when opera is posted, creates the request and
     * redirects to its edit page.
     */
    public IPage append() throws Exception {
        // 页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");
        jspPage.addCssFile("css/FrmApplyUpdateServer.css");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
//        新增提示信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("服务器名中war表示强制打包");
        section.addLine("状态为已复核才会开始更新");
        // As on the edit page, the job help line appears only when the server is not the master.
        if (!ServerConfig.isServerMaster())
            section.addLine("beta更新job等于更新app");

        // Two buffers are used: this page's own buffer holds the JSON left by copy, and the edit
        // page's buffer receives the success message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmApplyUpdateServer.append");
             MemoryBuffer buff_modify = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "FrmApplyUpdateServer.modify")) {
            String append = jspPage.getValue(buff, "append");
            // 增加表单
            UIFormVertical form = jspPage.createForm();
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            form.setAction("FrmApplyUpdateServer.append");
            form.setCSSClass("modify");

            // 载入再来一次带过来的数据
            if (!Utils.isEmpty(append)) {
                // The copied row becomes the form's starting record. The buffer entry is emptied
                // so that the next visit starts blank.
                DataRow row = new DataRow().setJson(append);
                form.setRecord(row);
                buff.setValue("append", "");
            }
            new BooleanField(form, "war", "war_");
            new BooleanField(form, "oss", "oss_");
            new BooleanField(form, "csp", "csp_");
            new BooleanField(form, "app", "app_");
            BooleanField job = new BooleanField(form, "job", "job_");
            // The job flag is read-only on beta here as well.
            if (ServerConfig.isServerBeta()) {
                job.setReadonly(true);
            }
            new StringField(form, "sql编号", "sql_no_");

            new StringField(form, "申请标题", "title_");
            new TextAreaField(form, "备注", "remark_");
            new TextAreaField(form, "报错信息", "message_").setReadonly(true);

            // readAll follows the field declarations so that the record sent to the service holds
            // every field.
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // Any non-null opera creates the request; a failure stays on this page with the
            // service message.
            if (submit != null || "append".equals(submit)) {
                ServiceSign svr = AdminServices.SvrApplyUpdateServer.append.callRemote(new CenterToken(this),
                        form.current());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.dataOut().message());
                }

                DataSet dataOut = svr.dataOut();
                // The message goes into the edit page's buffer because the redirect lands there,
                // and that page shows it once.
                buff_modify.setValue("msg", "添加成功");
                // The new update_no_ comes from the service result and is put into the redirect
                // URL.
                String url = UrlRecord.builder("FrmApplyUpdateServer.modify")
                        .put("update_no_", dataOut.getString("update_no_"))
                        .build().getUrl();
                return new RedirectPage(this, url);
            }
        }
        return jspPage;
    }

    /**
     * Copies the request last opened on the edit page and hands the copy to the add page through
     * the buffer.
     */
    public IPage copy() {
        UICustomPage page = new UICustomPage(this);
        // buffer区域
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmApplyUpdateServer.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "FrmApplyUpdateServer.append")) {
            // update_no_ is read from the edit page's buffer, so the copy targets the request last
            // viewed there.
            String updateNo = page.getValue(buff, "update_no_");
            ServiceSign svr = AdminServices.SvrApplyUpdateServer.copy.callRemote(new CenterToken(this),
                    DataRow.of("update_no_", updateNo));
            // On failure the message is both set on the page and stored for the edit page, then
            // the user is sent back to that request.
            if (svr.isFail(page::setMessage)) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, String.format("FrmApplyUpdateServer.modify?update_no_=%s", updateNo));
            }
            // The copied row is stored as JSON under "append"; append loads it as its starting
            // record and then clears it.
            buff2.setValue("append", svr.dataOut().current().json());
            return new RedirectPage(this, "FrmApplyUpdateServer.append");
        }
    }

    /**
     * Replaces the five characters < > & " ' with entities and leaves the rest as is. For example,
     * a<b becomes a&lt;b. A null input gives null back.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The builder starts at the input length and grows as entities are added. For example,
        // "a\"b" becomes "a&quot;b".
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every function id is passed unchanged to the parent's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
