/*
 * Admin page over SQL message-queue records held by a remote admin service: it lists them with
 * search filters, and lets the user change their status one at a time or in a batch. execute
 * builds the search form and the grid from the service's search result. Its footer buttons post
 * the ticked "UID,status" checkbox values to batchModify, which sends one modify call and
 * redirects back to the list. modify loads a single record by UID, shows it read-only with a
 * status choice, and saves it when posted with opera=modify. Result messages cross redirects
 * through a per-user MemoryBuffer under the key "msg"; each is shown once and then cleared.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqQueue.StatusEnum;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "王小明", date = "2024-01-04")
@Webform(module = "admin", name = "Sqlmq执行检查", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmSqlmqInfo extends CustomForm {
    /**
     * Builds the list page, which reloads itself on a 15-second timer, so every refresh re-runs
     * the remote search with the current filters.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.setRefresh(15);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("Sqlmq执行检查(每15秒自动刷新)");

        UIFooter footer = jspPage.getFooter();
        // The check-all target id matches the id given to every row checkbox below, so the footer
        // toggle can reach them.
        footer.setCheckAllTargetId("checkBoxName");

        // The buffer is keyed by user code and simple class name, the same key batchModify uses,
        // so the message it stores after a batch change is read at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("blockCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // On phones the status filter starts hidden; other clients get the PC template and a
            // status filter the user can choose to show.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 不是phone版则展示查询条件
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(
                    formStyle.getDateRange("日期范围", "AppDateFrom_", "AppDateTo_").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}").required(true));

            // 预设查询时间范围
            search.dataRow().setValue("AppDateFrom_", new Datetime().getDate());
            // Both ends of the date range default to today; they are set before loadConfig and
            // readAll run.
            search.dataRow().setValue("AppDateTo_", new Datetime().getDate());

            search.addBlock(formStyle.getString("消息状态", "status_")//
                    .toMap("", "待消费或失败")//
                    .toMap("0", "待消费")//
                    .toMap("1", "消费中")//
                    .toMap("2", "已完成")//
                    .toMap("3", "失败")//
                    .toMap("4", "已作废"))//
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row goes to the remote search. On failure only the error message is
            // shown and no grid is built.
            var svr = AdminServices.SvrSqlmqInfo.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            // The grid is placed inside this form, so its ticked checkboxes are posted to
            // batchModify.
            form.setAction("FrmSqlmqInfo.batchModify");

            DataGrid grid = jspPage.createGrid(form, svr.dataOut());

            // 勾选框
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
            // Each checkbox value pairs the UID with its current status, for example "15,0", so
            // that batchModify can check the old status without another lookup.
            fdSelect.setAlign("center").setShortName("").createText((dataRow, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>",
                        dataRow.getString("UID_"), dataRow.getInt("status_"));
            });

            ItField it = new ItField(grid);

            StringField col0 = new StringField(grid, "队列名称", "queue_", 8);
            StringField col1 = new StringField(grid, "业务标识", "order_", 4);
            // 消息内容滑出
            StringField col2 = new StringField(grid, "消息内容", "short_message_", 7);
            col2.createText((dataRow, html) -> {
                // The link text is the escaped short message. Its target id comes from the record
                // number, so record 3 toggles 'tr3_1'.
                var url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", dataRow.dataSet().recNo(),
                        escapeHtml(dataRow.getString("short_message_")));
                html.print(url);
            });
            ExpendField expender = null;
            StringField fdMessage = null;
            // On phones the full message sits in its own expander column and is placed in the
            // phone layout below; otherwise it goes into the grid's built-in expander row.
            if (getClient().isPhone()) {
                expender = new ExpendField(grid, "更多", "", 3);
                expender.setShortName("");
                fdMessage = new StringField(grid, "", "message_");
            } else {
                new StringField(grid.getExpender(), "", "message_");
            }
            DateTimeField col3 = new DateTimeField(grid, "下一次执行", "show_time_", 4);
            DoubleField col4 = new DoubleField(grid, "消费次数", "consume_times_", 4);
            StringField col5 = new StringField(grid, "消息状态", "status_", 4);
            col5.setAlign("center")
                    .createText((dataRow, html) -> {
                        // Any status other than the five named here, including a missing one, is
                        // shown as 待消费.
                        StatusEnum status = dataRow.getEnum("status_", StatusEnum.class);
                        if (status == StatusEnum.Waiting) {
                            html.println("<span>待消费</span>");
                        } else if (status == StatusEnum.Working) {
                            html.println("<span>消费中</span>");
                        } else if (status == StatusEnum.Finish) {
                            html.println("<span>已完成</span>");
                        } else if (status == StatusEnum.Invalid) {
                            html.println("<span>已作废</span>");
                        } else if (status == StatusEnum.Fail) {
                            html.println("<span>失败</span>");
                        } else {
                            html.println("<span>待消费</span>");
                        }
                    });
            DoubleField col6 = new DoubleField(grid, "延迟时间", "delayTime_", 4);

            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((dataRow, html) -> {
                int uid = dataRow.getInt("UID_");
                // Passes the UID as the UID_ query parameter, which modify reads to load this one
                // record.
                html.print("<a href='FrmSqlmqInfo.modify?UID_=%s'>内容</a>", uid);
            });

            // 批量已完成按钮
            footer.addButton("批量已完成", String.format("javascript:submitForm('%s','%s')", form.getId(),
                    StatusEnum.Finish.ordinal()));
            // 批量已作废按钮
            footer.addButton("批量已作废", String.format("javascript:submitForm('%s','%s')", form.getId(),
                    StatusEnum.Invalid.ordinal()));

            // The line layout only applies on phones. It spreads the columns over six lines and
            // ties the message line to the expander created above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col0, opera);
                grid.addLine().addItem(col1, expender).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(fdMessage).setTable(true).setExpender(expender);
            }

            // The message is cleared once it is shown, so the next automatic refresh does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Description("批量修改数据")
    public IPage batchModify() {
        // Each value is the "UID,status" pair written into the row checkbox.
        String[] items = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            // With nothing ticked, no service call is made; the message waits in the buffer for
            // the list page.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选修改的数据！");
                return new RedirectPage(this, "FrmSqlmqInfo");
            }

            // 判断是否有作废的数据，如果有，不允许修改
            int oldStatus = -1;
            for (String item : items) {
                var it = item.split(",");
                if (it.length != 1) {
                    oldStatus = Integer.parseInt(it[1]);
                }
                // One invalid row is enough to reject the whole batch, and nothing is sent.
                if (oldStatus == StatusEnum.Invalid.ordinal()) {
                    buff.setValue("msg", "不能修改已作废的数据");
                    return new RedirectPage(this, "FrmSqlmqInfo");
                }
            }

            // Keeps only the UID part of each pair and joins them, so ["7,0","9,3"] becomes "7,9".
            // That string is sent as a single UID_ value together with the one new status.
            String uids = Arrays.asList(items).stream().map(item -> item.split(",")[0])
                    .collect(Collectors.joining(","));

            var svr = AdminServices.SvrSqlmqInfo.modify.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uids, "status_", status));
            // Either outcome is stored for execute to show after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "修改成功");
            }
        }
        return new RedirectPage(this, "FrmSqlmqInfo");
    }

    @Description("修改消费状态")
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSqlmqInfo", "Sqlmq执行检查");
        header.setPageTitle("修改消息状态");

        jspPage.addCssFile("css/FrmIssue.css");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改消息状态");

        // Uses its own buffer key, so its messages never appear on the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSqlmqInfo.modify")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSqlmqInfo.modify");
            form.setCSSClass("modify");

            // Only an empty string stops the page here, before any service call.
            String uid = jspPage.getValue(buff, "UID_");
            if ("".equals(uid)) {
                jspPage.setMessage("uid 不允许为空");
                return jspPage;
            }

            // Fetches the single record; on failure only the message is shown.
            var svr = AdminServices.SvrSqlmqInfo.download.callRemote(new CenterToken(this),
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Binds the form to the fetched record, so the read-only fields display its values.
            form.setRecord(dataOut.current());

            new StringField(form, "队列名称", "queue_").setReadonly(true);
            new TextAreaField(form, "消息内容", "message_").setRows(10).setReadonly(true);
            new StringField(form, "产品别", "product_").setReadonly(true);
            new StringField(form, "产业别", "industry_").setReadonly(true);
            new StringField(form, "执行队列", "queue_class_").setReadonly(true);

            // Offers codes 0, 1, 2 and 4; code 3 (失败) cannot be chosen here.
            OptionField fdStatus = new OptionField(form, "消息状态", "status_").put("0", "待消费")
                    .put("1", "消费中")
                    .put("2", "已完成").put("4", "已作废");

            form.readAll();

            String submit = getRequest().getParameter("opera");
            // Saving happens only when the post carries opera=modify, which the footer's save
            // button sends; a plain visit just displays the record.
            if (submit != null && "modify".equals(submit)) {
                var svrModify = AdminServices.SvrSqlmqInfo.modify.callRemote(new CenterToken(this),
                        DataRow.of("UID_", uid, "status_", fdStatus.getInt()));
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, "FrmSqlmqInfo.modify");
            }

            // 已作废的数据不能修改
            if (fdStatus.getInt() != 4) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }

            // Shows a stored message such as the save result once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the function id to the base class's default dispatcher and returns its result
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces the five HTML-special characters and turns null into "". For example, "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        // A single pass means entities already written, such as "&lt;", are never scanned again,
        // so nothing is escaped twice.
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
