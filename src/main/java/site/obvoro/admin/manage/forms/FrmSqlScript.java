/*
 * Web pages to register SQL scripts and track their status and pr status, with every read and
 * write going through remote AdminServices.SvrSqlScript calls. execute builds the list page: a
 * search bar, per-status counts as toolbar links, and a grid whose checkboxes feed the batch
 * handlers. The batch, modify and append handlers store a message in a per-user MemoryBuffer and
 * redirect, and the target page shows that "msg" value once and then clears it. The list page and
 * the batch handlers share the buffer key "FrmSqlScript". The modify and append pages share the
 * key "FrmSqlScript.modify".
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.vcl.UIForm;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.SqlScriptEntity.SqlScriptPrStatus;
import site.obvoro.admin.manage.entity.SqlScriptEntity.SqlScriptStatus;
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
 * @Description: Sql脚本登记
 */
@Webform(module = "Task", name = "MySQL脚本登记", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSqlScript extends CustomForm {

    /**
     * Builds the list page. The search record drives both remote calls: the status count first,
     * then the row search. Each returns early with a message if the call fails.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/FrmSqlScript.js");
        // 复制剪贴板
        jspPage.addScriptFile("js/clipboard.min.js");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("Sql脚本登记");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // The key "FrmSqlScript" matches the one used by batchModify and batchModifyPrStatus, so
        // their result messages reach the "msg" check at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSqlScript")) {
            jspPage.addScriptCode(html -> {
                html.println("blockCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            DateField dateFrom = new DateField(search, "起始日期", "AppDateFrom_");
            dateFrom.setRequired(true);
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Default dates are put into the current record before search.readAll() runs, and
            // readAll runs only after every search field is declared.
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof());
            DateField dateTo = new DateField(search, "截止日期", "AppDateTo_");
            dateTo.setRequired(true);
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(dateTo.getField(), new FastDate().toMonthEof());
            // The leading empty key labelled 所有 means no pr status filter. The check before the
            // 修改pr状态 button relies on this empty value. The status option has no such entry.
            new OptionField(search, "pr状态", "pr_status_", 3).put("", "所有").copyValues(SqlScriptPrStatus.values());
            new OptionField(search, "状态", "status_", 3).copyValues(SqlScriptStatus.values());
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            //查询出各个状态的脚本数量
            var svr = AdminServices.SvrSqlScript.countByStatus.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(message -> jspPage.setMessage(message))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //脚本链接处理
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            SqlScriptStatus[] statuses = SqlScriptStatus.values();
            for (int i = 0; i < statuses.length; i++) {
                // The loop index doubles as the ordinal, because statuses[i].ordinal() == i. For
                // example, if countByStatus returns a row with status_=2 and count=5, the third
                // link is named after the third constant with ":5" appended. A status with no row
                // shows ":0".
                String count = dataOut.locate("status_", i) ? dataOut.getString("count") : "0";
                sheetUrl.addUrl().setSite("FrmSqlScript?status_=%s", statuses[i].ordinal()).setName(String.join(":", statuses[i].name(), count));
            }

            // 查询列表
            svr = AdminServices.SvrSqlScript.search.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            var grid = jspPage.createGrid(form, svr.dataOut());
            var fdSelect = new StringField(grid, "选择", "checkbox", 3);
            // Each checkbox value is "sql_no_,status_", for example "S1,0". The batch handlers
            // split it on ",": index 0 is the number and index 1 is the current status ordinal.
            // The id 'checkBoxName' is the footer's check-all target.
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>", record.getString("sql_no_"), record.getInt("status_")));

            ItField it = new ItField(grid);
            var sqlNo = new StringField(grid, "sql编号", "sql_no_", 3).setAlign("center");
            var col0 = new StringField(grid, "sql脚本", "short_script_", 7);
            col0.createText((record, html) -> {
                // The short script is escaped because it is printed raw inside the anchor. The
                // recNo-based id 'tr<n>_1' is what the link hands to displaySwitchIdCopy in the
                // page script.
                String url = String.format("<a href=\"javascript:displaySwitchIdCopy('tr%d_1')\">%s</a>", record.dataSet().recNo(), escapeHtml(record.getString("short_script_")));
                html.print(url);
            });
            ExpendField expender = null;
            StringField fdScript = null;
            // On a phone the full script_ goes in its own line, shown through an "更多" expander.
            // Otherwise it goes into the grid's built-in expander. expender and fdScript stay null
            // off the phone path.
            if (getClient().isPhone()) {
                expender = new ExpendField(grid, "更多", "", 3);
                expender.setShortName("");
                fdScript = new StringField(grid, "", "script_");
            } else {
                new StringField(grid.getExpender(), "", "script_");
            }
            var col5 = new RadioField(grid, "pr状态", "pr_status_", 3);
            col5.setAlign("center");
            col5.add(SqlScriptPrStatus.values());

            var col1 = new RadioField(grid, "状态", "status_", 3);
            col1.setAlign("center");
            col1.add(SqlScriptStatus.values());

            var col2 = new StringField(grid, "备注", "remark_", 5);
            var col3 = new StringField(grid, "登记人", "create_user_", 3);
            col3.setAlign("center");

            var col4 = new DateTimeField(grid, "登记时间",
                    "create_time_", 3);
            AbstractField opera = new OperaField(grid).setShortName("").setValue("内容");
            opera.createUrl((record, url) -> {
                url.setSite("FrmSqlScript.modify").putParam("sql_no_", record.getString("sql_no_")).setTarget("_blank");
            });

            footer.addButton("增加", "FrmSqlScript.append");
            footer.addButton("修改状态", "javascript:changeStatus('form')");
            // The emptiness check comes first, so the numeric comparison only happens when a pr
            // status filter was picked. The button appears only when the list is filtered to 未合并.
            if (!Utils.isEmpty(search.current().getString("pr_status_")) && search.current().getInt("pr_status_") == SqlScriptPrStatus.未合并.ordinal()) {
                footer.addButton("修改pr状态", "javascript:submitForm('form','','FrmSqlScript.batchModifyPrStatus')");
            }
            // Regroups the columns into multi-line rows for phones. This block uses the expender
            // and fdScript built only under the same isPhone condition.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, expender);
                grid.addLine().addItem(col0, sqlNo);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col1, col3);
                grid.addLine().addItem(col4, opera);
                grid.addLine().addItem(fdScript).setExpender(expender);
            }
            // Shows the message left by a batch handler once, then blanks it so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one script by sql_no_, shows it in an edit form, and on submit sends the whole form
     * record to the modify service. Success and failure alike redirect back here with a message in
     * the buffer.
     */
    @Description("修改脚本登记状态")
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSqlScript", "Sql脚本登记");
        header.setPageTitle("修改脚本登记状态");
        // 添加样式文件
        jspPage.addCssFile("css/FrmSqlScript.css");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改脚本登记状态");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSqlScript.modify")) {
            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSqlScript.modify");
            form.setCSSClass("modify");
            // The number is read through the page buffer. The redirects this method issues after
            // saving add no query parameter.
            String sqlNo = jspPage.getValue(buff, "sql_no_");
            if ("".equals(sqlNo)) {
                jspPage.setMessage("sql编号不允许为空");
                return jspPage;
            }

            var svr = AdminServices.SvrSqlScript.download.callRemote(new CenterToken(this), DataRow.of("sql_no_", sqlNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            form.setRecord(dataOut.current());
            AbstractField script = new TextAreaField(form, "sql脚本", "script_").setRows(10).setRequired(true);
            TextAreaField remark = new TextAreaField(form, "备注", "remark_").setRows(10);
            new OptionField(form, "pr状态", "pr_status_").copyValues(SqlScriptPrStatus.values());
            OptionField status = new OptionField(form, "状态", "status_");
            StringField createUser = new StringField(form, "登记人", "create_user_");
            new StringField(form, "登记时间", "create_time_").setReadonly(true);
            StringField executeUser = new StringField(form, "执行人", "execute_user_");
            new StringField(form, "执行时间", "execute_time_").setReadonly(true);
            // Once a script is beta已执行 or main已执行, the script, remark and user fields become
            // read-only. Only the options "1" beta已执行 and "2" main已执行 are offered. Any other
            // status gets every SqlScriptStatus value.
            if (form.current().getInt("status_") == SqlScriptStatus.beta已执行.ordinal() || form.current().getInt("status_") == SqlScriptStatus.main已执行.ordinal()) {
                script.setReadonly(true);
                status.put("1", "beta已执行").put("2", "main已执行");
                remark.setReadonly(true);
                createUser.setReadonly(true);
                executeUser.setReadonly(true);
            } else {
                status.copyValues(SqlScriptStatus.values());
            }
            // readAll runs after the record is set and every field exists, so each field is bound
            // before the save branch reads form.current().
            form.readAll();

            // 提交修改
            String submit = getRequest().getParameter("opera");
            // Only a post made by the 保存 button, with opera=modify, saves. sql_no_ is written into
            // the record so the service knows which row to update, whatever the form holds.
            if (submit != null && "modify".equals(submit)) {
                // 修改内容
                svr = AdminServices.SvrSqlScript.modify.callRemote(new CenterToken(this), form.current().setValue("sql_no_", sqlNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmSqlScript.modify");
                }
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "FrmSqlScript.modify");
            }
            // The save button is offered only for 待执行 and beta已执行. Executed-on-main and other
            // states are view-only here, though the page still renders.
            if (status.getInt() == SqlScriptStatus.待执行.ordinal() || status.getInt() == SqlScriptStatus.beta已执行.ordinal()) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sets pr_status_ to 1 on every checked script in one remote call. It uses only the number
     * half of each checkbox value and ignores the status half.
     */
    @Description("批量修改pr状态")
    public IPage batchModifyPrStatus() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSqlScript")) {
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要修改的数据！");
                return new RedirectPage(this, "FrmSqlScript");
            }
            // Joins the numbers into one comma-separated string, for example ["S1,0","S2,1"]
            // becomes "S1,S2".
            String sqlNos = Arrays.asList(items).stream().map(item -> item.split(",")[0]).collect(Collectors.joining(","));
            var svr = AdminServices.SvrSqlScript.batchModify.callRemote(new CenterToken(this), DataRow.of("sql_no_", sqlNos, "pr_status_", 1));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "修改成功");
            }
        }
        return new RedirectPage(this, "FrmSqlScript");
    }

    /**
     * Applies the submitted status_ to every checked script. The whole batch is refused if any
     * item fails a check.
     */
    @Description("批量修改状态")
    public IPage batchModify() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("status_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSqlScript")) {
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要修改的数据！");
                return new RedirectPage(this, "FrmSqlScript");
            }
            for (String item : items) {
                String[] temp = item.split(",");
                // Comparing Integer.valueOf with an int ordinal unboxes, so this is a numeric
                // comparison. An item whose current status is 已作废 or main已执行 stops the batch
                // before any remote call.
                if (Integer.valueOf(temp[1]) == SqlScriptStatus.已作废.ordinal() || Integer.valueOf(temp[1]) == SqlScriptStatus.main已执行.ordinal()) {
                    buff.setValue("msg", "不能修改main已执行或已作废的数据");
                    return new RedirectPage(this, "FrmSqlScript");
                }
                // The target status is compared as a string with the ordinal text from the
                // checkbox. If even one item already has the target status, the batch is rejected.
                if (status.equals(temp[1])) {
                    buff.setValue("msg", "已经是当前状态了，请误重复修改");
                    return new RedirectPage(this, "FrmSqlScript");
                }

            }
            String sqlNos = Arrays.asList(items).stream().map(item -> item.split(",")[0]).collect(Collectors.joining(","));
            // status is sent as the raw request string. The number list is built the same way as
            // in batchModifyPrStatus.
            var svr = AdminServices.SvrSqlScript.batchModify.callRemote(new CenterToken(this), DataRow.of("sql_no_", sqlNos, "status_", status));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "修改成功");
            }
        }
        return new RedirectPage(this, "FrmSqlScript");
    }

    /**
     * Shows a blank registration form. When posted with opera=append, it saves the form record and
     * redirects to the modify page of the new script.
     */
    @Description("新增Sql脚本登记")
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSqlScript", "Sql脚本登记");
        header.setPageTitle("新增Sql脚本登记");
        // 添加样式文件
        jspPage.addCssFile("css/FrmSqlScript.css");


        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("登记人不填默认是当前帐号");

        // 创建表单
        UIFormVertical form = jspPage.createForm();

        // The save button is wired to the form id before the fields are added, because the id only
        // depends on the form already existing.
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // This uses the modify page's buffer key, so "添加成功" written here is shown by modify after
        // the redirect, not by the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSqlScript.modify")) {
            form.setAction("FrmSqlScript.append");
            form.setCSSClass("modify");
            new TextAreaField(form, "sql脚本", "script_").setRows(10).setRequired(true);
            new TextAreaField(form, "备注", "remark_").setRows(10);
            new OptionField(form, "pr状态", "pr_status_").copyValues(SqlScriptPrStatus.values());
            new StringField(form, "登记人", "create_user_");
            form.readAll();

            // 未提交时只显示表单
            String submit = getRequest().getParameter("opera");
            String script = getRequest().getParameter("script_");
            // Any request without opera=append, including the first visit, just returns the empty
            // form after readAll.
            if (submit == null || !"append".equals(submit)) {
                return jspPage;
            }
            // The script is checked from the raw request parameter, separately from the field's
            // setRequired. Null and empty both stop the save here.
            if (script == null || "".equals(script)) {
                return jspPage.setMessage("sql脚本不允许为空");
            }
            // 追加新数据
            ServiceSign svr = AdminServices.SvrSqlScript.append.callRemote(new CenterToken(this), form.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            buff.setValue("msg", "添加成功");

            // The new script's number comes from the append response. It is passed in the URL so
            // modify can load it directly.
            return new RedirectPage(this, String.format("FrmSqlScript.modify?sql_no_=%s", svr.dataOut().getString("sql_no_")));
        }
    }

    /**
     * HTML-escapes the five characters &, <, >, " and '. For example, "a<'b'" becomes
     * "a&lt;&#39;b&#39;". Null yields "", so grid cells never print "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Routes funcId to the handler methods through the base class's default dispatch, with no
     * custom mapping.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
