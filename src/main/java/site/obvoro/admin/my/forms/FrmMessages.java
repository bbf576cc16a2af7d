/*
 * Serves the signed-in user's message screens: a desktop grid and a phone list that search
 * messages through the remote TAppMessage service, a detail page, and JSON endpoints that track
 * and hand out exported Excel files. The list pages, unread, update_status and readAll all open
 * the same per-user MemoryBuffer named "FrmMessages". A note written to its "msg" key by a
 * redirecting action is shown once by the next list page and then cleared. The "action" key picks
 * a search preset on the list pages. show marks a message read and builds its body from its level,
 * while monitor, download and finish read the same record and hand out or clean up its stored
 * file.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block302;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.phone.Block902;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.InstantMessage;
import site.obvoro.common.admin.entity.MessageRecord;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.excel.ExcelFielEntity;
import site.obvoro.common.core.excel.ExportExcelFile;
import site.obvoro.common.core.excel.QueueDeleteExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "王明", date = "2023-10-16")
@Webform(module = "my", name = "消息管理", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmMessages extends CustomForm {
    /**
     * Used only by finish, to record a message body that could not be parsed.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmMessages.class);
    /**
     * Ordered status filter choices for the phone search dropdown; the LinkedHashMap keeps the
     * order all, unread, read, matching the options the desktop search adds by hand.
     */
    private static final Map<String, String> items = new LinkedHashMap<>();

    static {
        items.put("-2", "所有消息");
        items.put("0", "未读消息");
        items.put("1", "已读消息");
    }

    /**
     * Desktop list: builds the search bar from the shared buffer, runs one of three search modes,
     * then renders the results grid inside form2 so the ticked rows can be posted to
     * update_status.
     */
    public IPage execute() {
        // 信息页面对象
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("消息管理");

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // The check-all toggle targets the checkbox inputs with id "uids" that the grid's
        // selection column writes for each row.
        footer.setCheckAllTargetId("uids");
        // Both buttons submit form2, whose action is update_status, with 1 to mark the ticked
        // messages read or 0 to mark them unread.
        footer.addButton("标为已读", "javascript:submitForm('form2','1')");
        footer.addButton("标为未读", "javascript:submitForm('form2','0')");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("消息管理主要用于显示和管理订单、库存、价格变更等通知");
        section1.addLine("点击消息默认更新状态为已读，请知悉");

        // The buffer is shared by key with the other actions of this form and is closed when the
        // page is built. It carries the search values and the one-shot "action" and "msg" keys
        // between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMessages")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmMessages");
            var fdDateFrom = new DateField(search, "起始日期", "DateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates and the unread status are given defaults on the current row before
            // readAll takes in the request and buffer values.
            search.current().setValue(fdDateFrom.getField(), new FastDate()); // 设置默认值
            var fdDateTo = new DateField(search, "截止日期", "DateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate()); // 设置默认值
            OptionField fdStatus = new OptionField(search, "消息状态", "Status_");
            fdStatus.put("-2", "所有消息");
            fdStatus.put("0", "未读消息");
            fdStatus.put("1", "已读消息");
            search.current().setValue(fdStatus.getField(), 0); // 设置默认值
            StringField fdSearchText = new StringField(search, "内容搜索", "Content_");
            fdSearchText.setAutofocus(true); // 自动获取焦点
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 获取搜索栏内容
            search.readAll();

            // 搜索接口
            String submit = getRequest().getParameter("submit"); // 获取前端submit参数
            // A manual search from the bar clears any pending preset, so the request falls into
            // the default branch and uses what the user typed.
            if (submit != null && !"".equals(submit)) {
                buff.setValue("action", "");
            }
            DataRow headIn = new DataRow();
            DataSet dataOut = new DataSet();
            // "instant" lists unread messages of any date and widens the date fields to cover
            // them. "all" resets the form to today's messages of every status. Any other value,
            // including the empty one, searches with the form as it stands.
            var action = jspPage.getValue(buff, "action");
            switch (action) {
                case "instant" -> {
                    // Clearing the buffer drops the earlier saved search fields and the action key
                    // itself. The preset therefore runs once, and later visits fall to the default
                    // branch with the values written below.
                    buff.clear();
                    var status = "0";
                    // The status goes into both the search buffer and the current row, so the
                    // rendered form and the next load show the same filter.
                    search.getBuffer().setValue(fdStatus.getField(), status);
                    search.current().setValue(fdStatus.getField(), status);
                    // Only the status is sent here, with no dates or text, unlike the other
                    // branches, which copy the whole search row.
                    headIn.setValue("Status_", status);
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());

                    // 刷新所有未读消息的日期区间
                    FastDate minFrom = new FastDate(); // 当前日期
                    FastDate maxTo = new FastDate(); // 当前日期
                    dataOut.first();
                    while (dataOut.fetch()) {
                        // 判断日期区间
                        var appDate = dataOut.getFastDate("AppDate_").asBaseDate();
                        if (minFrom.asBaseDate().after(appDate)) {
                            minFrom = dataOut.getFastDate("AppDate_");
                        }
                        if (maxTo.asBaseDate().before(appDate)) {
                            maxTo = dataOut.getFastDate("AppDate_");
                        }
                    }
                    // The computed range is written to the buffer and the row, so the form shows
                    // dates that include every unread message, and a later default search over
                    // them finds the same set.
                    search.getBuffer().setValue(fdDateFrom.getField(), minFrom);
                    search.current().setValue(fdDateFrom.getField(), minFrom);
                    search.getBuffer().setValue(fdDateTo.getField(), maxTo);
                    search.current().setValue(fdDateTo.getField(), maxTo);
                    search.readAll();
                }
                case "all" -> {
                    buff.clear();
                    var status = "-2";
                    search.getBuffer().setValue(fdStatus.getField(), status);
                    search.current().setValue(fdStatus.getField(), status);
                    // Both ends are today's date, so this preset shows today's messages whatever
                    // their status.
                    var dateFrom = new FastDate().getDate();
                    search.getBuffer().setValue(fdDateFrom.getField(), dateFrom);
                    search.current().setValue(fdDateFrom.getField(), dateFrom);
                    var dateTo = new FastDate().getDate();
                    search.getBuffer().setValue(fdDateTo.getField(), dateTo);
                    search.current().setValue(fdDateTo.getField(), dateTo);
                    search.readAll();

                    // The whole current search row is copied, so dates, status and content text
                    // all go to the service as the form holds them after readAll.
                    headIn.copyValues(search.current());
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());
                }
                default -> {
                    headIn.copyValues(search.current());
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());
                }
            }

            // Placing the grid inside form2 makes the ticked checkboxes part of the post to
            // update_status.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmMessages.update_status");
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // Every row's checkbox uses the name "uids" with the row's UID_ as its value, so
            // update_status receives all ticked ids as one array.
            var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) ->
                    html.print("<input type=\"checkbox\" id=\"uids\" name=\"uids\" value=\"%s\"/>", dataRow.getString("UID_")));
            new ItField(grid);
            new RadioField(grid, "消息等级", "Level_", 4).add("一般消息", "重要消息", "系统消息", "操作日志", "预约服务", "打印服务", "导出Excel", "用户消息").setAlign("center");
            new RadioField(grid, "消息状态", "Status_", 4).add("未读", "已读").setAlign("center");
            new StringField(grid, "消息标题", "Subject_", 15).createText((dataRow, html) -> {
                var subject = dataRow.getString("Subject_");
                // An empty subject falls back to the content from position 1 for up to 80
                // characters, so the link text is never blank when there is content.
                if ("".equals(subject)) {
                    subject = Utils.copy(dataRow.getString("Content_"), 1, 80);
                }
                var level = dataRow.getInt("Level_");
                // Scheduled-service and export messages get the title of their Process_ value
                // appended in brackets, so their progress shows in the list.
                if (level == MessageLevel.Service.ordinal() || level == MessageLevel.Export.ordinal()) {
                    subject += "【" + AsyncService.getProcessTitle(dataRow.getInt("Process_")) + "】";
                }
                UrlRecord url = new UrlRecord();
                // Each subject links to show with this row's UID_ as msgId; opening it marks the
                // message read.
                url.setSite("FrmMessages.show");
                url.putParam("msgId", dataRow.getString("UID_"));
                html.print("<a href='%s'>%s</a>", url.getUrl(), subject);
            });
            new StringField(grid, "发送时间", "AppDate_", 8).setAlign("center");

            // 消息
            var msg = jspPage.getValue(buff, "msg");
            // A note left by update_status, readAll or an earlier page is shown once and then
            // blanked, so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone list: the same three search modes as execute, but with a VuiForm whose data row is
     * filled by hand, and results shown as one tappable block per message.
     */
    public IPage execute_phone() {
        // 信息页面对象
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addRightMenu("FrmMessages.readAll", "全部已读");
        header.setPageTitle("消息管理");
        // Sets the app icon badge from the current unread count when the page loads.
        jspPage.addScriptCode(html -> html.println("startSetIconBadge(%s);", InstantMessage.unread(this)));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMessages")) {
            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmMessages");
            search.setId("submit");
            search.buffer(buff);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var row = new DataRow();
            var dateFrom = jspPage.getValue(buff, "DateFrom");
            var submit = getRequest().getParameter("submit");
            // Today's date is used only when there is no submit parameter and the buffer holds no
            // date. After a submit, a date the user cleared stays empty, so that bound can be left
            // open.
            if (submit == null && "".equals(dateFrom)) {
                dateFrom = new FastDate().getDate(); // 设置默认值
            }
            var dateTo = jspPage.getValue(buff, "DateTo");
            if (submit == null && "".equals(dateTo)) {
                dateTo = new FastDate().getDate(); // 设置默认值
            }
            var status = jspPage.getValue(buff, "Status_");
            // Status falls back to unread whenever the buffer has none, even on a submit.
            if ("".equals(status)) {
                status = "0"; // 设置默认值
            }
            row.setValue("DateFrom", dateFrom);
            row.setValue("DateTo", dateTo);
            row.setValue("Status_", status);
            search.dataRow(row);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("搜索条件", "Content_").autofocus(true)).display(0);
            search.addBlock(style.getDateRange("日期", "DateFrom", "DateTo")).display(2);
            search.addBlock(style.getString("消息状态", "Status_").toMap(items)).display(2);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 搜索接口
            DataSet dataOut = new DataSet();
            var action = jspPage.getValue(buff, "action");
            switch (action) {
                case "instant" -> {
                    buff.clear();
                    status = "0";
                    buff.setValue("Status_", status);
                    row.setValue("Status_", status);
                    // Like the desktop preset, only the status is sent, so unread messages of any
                    // date come back.
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), DataRow.of("Status_", status));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());

                    // 刷新所有未读消息的日期区间
                    FastDate minFrom = new FastDate(); // 当前日期
                    FastDate maxTo = new FastDate(); // 当前日期
                    dataOut.first();
                    while (dataOut.fetch()) {
                        // 判断日期区间
                        var appDate = dataOut.getFastDate("AppDate_").asBaseDate();
                        if (minFrom.asBaseDate().after(appDate)) {
                            minFrom = dataOut.getFastDate("AppDate_");
                        }
                        if (maxTo.asBaseDate().before(appDate)) {
                            maxTo = dataOut.getFastDate("AppDate_");
                        }
                    }
                    // The widened range is stored in both the buffer and the row, so the form
                    // shows it and later visits without an action search over it.
                    buff.setValue("DateFrom", minFrom.getDate());
                    row.setValue("DateFrom", minFrom.getDate());
                    buff.setValue("DateTo", maxTo.getDate());
                    row.setValue("DateTo", maxTo.getDate());
                }
                case "all" -> {
                    buff.clear();
                    status = "-2";
                    buff.setValue("Status_", status);
                    row.setValue("Status_", status);
                    var from = new FastDate().getDate();
                    buff.setValue("DateFrom", from);
                    row.setValue("DateFrom", from);
                    var to = new FastDate().getDate();
                    buff.setValue("DateTo", to);
                    row.setValue("DateTo", to);
                    // The query uses the form's data row, after the row has been given status -2
                    // and today's date at both ends.
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), search.dataRow());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());
                }
                default -> {
                    var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), search.dataRow());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut.appendDataSet(svr.dataOut());
                }
            }

            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            // An empty result shows a no-data block in place of the list.
            if (dataOut.eof()) {
                new UINoData(box2);
            }
            // Rewinds the set, which the instant branch has already walked to the end while
            // finding the date range; without this its results would not be listed.
            dataOut.first();
            while (dataOut.fetch()) {
                Block302 block302 = new Block302(box2);
                UrlRecord url = block302.getUrl();
                url.setSite("FrmMessages.show");
                url.putParam("msgId", dataOut.getString("UID_"));
                // Each block is titled with the send time and described by the subject, which uses
                // the same empty-subject fallback and process suffix as the desktop grid.
                block302.setTitle(dataOut.getString("AppDate_"));
                var subject = dataOut.getString("Subject_");
                if ("".equals(subject)) {
                    subject = Utils.copy(dataOut.getString("Content_"), 1, 80);
                }
                var level = dataOut.getInt("Level_");
                if (level == MessageLevel.Service.ordinal() || level == MessageLevel.Export.ordinal()) {
                    subject += "【" + AsyncService.getProcessTitle(dataOut.getInt("Process_")) + "】";
                }
                block302.setDescribe(subject);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists every unread message, then stores the status and a date range covering them in the
     * shared buffer, so the main list page can pick them up from there.
     */
    public IPage unread() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMessages", "消息管理");
        header.setPageTitle("未读消息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMessages")) {
            int status = 0;
            buff.setValue("Status_", status);
            var svr = AdminServices.TAppMessage.search.callRemote(new CenterToken(this), DataRow.of("Status_", status));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            if (dataOut.eof()) {
                // With no unread messages, a notice line is added to the page content instead of
                // an empty box.
                var block = new Block901(jspPage.getContent());
                block.addLine("您没有任何未读消息");
            }
            // The set comes straight from the service, so it is walked here without rewinding. The
            // raw subject is shown, without the content fallback the list pages use.
            while (dataOut.fetch()) {
                Block302 block302 = new Block302(box2);
                UrlRecord url = block302.getUrl();
                url.setSite("FrmMessages.show");
                url.putParam("msgId", dataOut.getString("UID_"));
                block302.setTitle(dataOut.getString("AppDate_"));
                block302.setDescribe(dataOut.getString("Subject_"));
            }

            // 刷新所有未读消息的日期区间
            FastDate minFrom = new FastDate(); // 当前日期
            FastDate maxTo = new FastDate(); // 当前日期
            // The rewind is needed because the loop above left the cursor at the end; the second
            // pass computes the date range the same way execute does.
            dataOut.first();
            while (dataOut.fetch()) {
                // 判断日期区间
                var appDate = dataOut.getFastDate("AppDate_").asBaseDate();
                if (minFrom.asBaseDate().after(appDate)) {
                    minFrom = dataOut.getFastDate("AppDate_");
                }
                if (maxTo.asBaseDate().before(appDate)) {
                    maxTo = dataOut.getFastDate("AppDate_");
                }
            }
            buff.setValue("DateFrom", minFrom.getDate());
            buff.setValue("DateTo", maxTo.getDate());

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail page: resolves which message to show, marks it read, shapes its body by level and
     * adds links to the previous and next messages. The exception comes from the mark-read call.
     */
    public IPage show() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMessages", "消息管理");
        header.setPageTitle("消息详情");
        jspPage.addScriptCode(html -> html.println("startSetIconBadge(%s);", InstantMessage.unread(this)));

        var newest = getRequest().getParameter("newest");
        // newest=true looks up the most recent message and redirects to its detail. When there is
        // none, it redirects to today's full list.
        if ("true".equals(newest)) {
            var dataOut = AdminServices.TAppMessage.getNewest.callRemote(new CenterToken(this), DataRow.of("Newest_", true)).dataOut();
            if (dataOut.eof()) {
                return new RedirectPage(this, "FrmMessages?action=all");
            }
            var msgId = dataOut.getString("UID_");
            return new RedirectPage(this, String.format("FrmMessages.show?msgId=%s", msgId));
        }
        var msgId = getRequest().getParameter("msgId");
        if (Utils.isEmpty(msgId)) {
            jspPage.setMessage("消息的ID不允许为空");
            return jspPage;
        }
        var dataOut = AdminServices.TAppMessage.download.callRemote(new CenterToken(this), DataRow.of("UID_", msgId)).dataOut();
        // An id the service does not return sends the user to today's full list instead of an
        // empty detail.
        if (dataOut.eof()) {
            return new RedirectPage(this, "FrmMessages?action=all");
        }
        // 标为已读
        AdminServices.TAppMessage.update_state.callRemote(new CenterToken(this), DataRow.of("UID_", msgId, "Status_", 1)).isOkElseThrow();

        MessageRecord item = new MessageRecord();
        item.setUid(dataOut.getInt("UID_"));
        item.setUserCode(dataOut.getString("UserCode_"));
        item.setUserName(dataOut.getString("UserName"));
        item.setLevel(dataOut.getInt("Level_"));
        item.setProcess(dataOut.getInt("Process_"));
        String subject = dataOut.getString("Subject_");
        String content = dataOut.getString("Content_");
        int process = dataOut.getInt("Process_");
        // While the task is waiting or running, the page refreshes every 3 seconds so the reader
        // sees it move on.
        if (MessageProcess.wait.ordinal() == process || MessageProcess.working.ordinal() == process) {
            // 等待页面自动刷新
            jspPage.setRefresh(3);
        }
        if ("".equals(subject)) {
            item.setSubject(Utils.copy(content, 1, 80));
        } else {
            item.setSubject(subject);
        }
        // The bracketed process title is built once but is appended only for scheduled-service,
        // export and printer messages.
        String title = "【" + AsyncService.getProcessTitle(process) + "】";
        if (item.getLevel() == MessageLevel.Service.ordinal()) {
            // 预约服务
            item.setSubject(item.getSubject() + title);
            StringBuilder builder = new StringBuilder();
            try {
                // The content is parsed as a stored async task. If that parse throws
                // JsonProcessingException, the raw content is shown instead of the summary.
                var task = new AsyncService(this).read(content);
                // A timer or process time held as the text "null" is shown as run-now or empty,
                // not as the word null.
                builder.append("预约时间：").append("null".equals(task.getTimer()) ? "立即执行" : task.getTimer()).append("<br/>");
                builder.append("任务状态：").append(task.getProcess().getTitle()).append("<br/>");
                builder.append("处理时间：").append("null".equals(task.getProcessTime()) ? "(空)" : task.getProcessTime()).append("<br/>");
                DataSet data = task.dataOut();
                String result = "";
                // The result note comes from the task's head. If only one of msg or _message_ is
                // present, that one is used. If both are present, they are joined as msg then
                // _message_. If neither is present, the whole output is shown instead, or "(空)"
                // when its JSON is "{}".
                if (data.head().hasValue("msg") && !data.head().hasValue("_message_")) {
                    result = data.head().getString("msg");
                } else if (!data.head().hasValue("msg") && data.head().hasValue("_message_")) {
                    result = data.head().getString("_message_");
                } else if (data.head().hasValue("msg") && data.head().hasValue("_message_")) {
                    result = data.head().getString("msg") + data.head().getString("_message_");
                }
                if (Utils.isEmpty(result)) {
                    builder.append("执行结果：").append("{}".equals(data.json()) ? "(空)" : data).append("<br/>");
                } else {
                    builder.append("执行结果：").append(result).append("<br/>");
                }
                builder.append("任务代码：").append(task.getSign().id()).append("<br/>");
                builder.append("调用参数：").append("{}".equals(task.dataIn().json()) ? "(空)" : task.dataIn());
            } catch (JsonProcessingException e) {
                builder.append(content);
            }
            item.setContent(builder.toString());
        } else if (item.getLevel() == MessageLevel.Export.ordinal()) {
            item.setSubject(item.getSubject() + title);
            // Only a finished export holds the JSON file record whose ready HTML is shown; in
            // every other state the content is shown as it is.
            if (MessageProcess.ok.ordinal() == process) {
                ExcelFielEntity entity = new Gson().fromJson(content, ExcelFielEntity.class);
                item.setContent(entity.getHtmltext());
            } else {
                item.setContent(content);
            }
        } else if (item.getLevel() == MessageLevel.Printer.ordinal()) {
            item.setSubject(item.getSubject() + title);
            StringBuilder builder = new StringBuilder();
            // Printer tasks catch any exception and show its message in place of the summary.
            try {
                var task = new AsyncService(this).read(content);
                builder.append("任务状态：").append(task.getProcess().getTitle()).append("<br/>");
                builder.append("调用参数：").append("{}".equals(task.dataIn().json()) ? "(空)" : task.dataIn());
            } catch (Exception e) {
                builder.append(e.getMessage());
            }
            item.setContent(builder.toString());
        } else if (content.contains("table") && "phone".equals(getClient().getDevice())) {
            // 表格消息在手机上不显示内容
            item.setContent("此消息内容为数据表格，请您在电脑上查阅此消息内容，谢谢！");
        } else {
            item.setContent(content);
        }
        item.setStatus(dataOut.getInt("Status_"));
        item.setFnl(dataOut.getBoolean("Final_"));
        item.setAppDate(dataOut.getDatetime("AppDate_"));

        Block902 block902 = new Block902(jspPage.getContent());
        block902.setTitle(String.format("<div>%s</div><div>执行时间：%s</div>", item.getSubject(), item.getAppDate()));
        block902.setContent(item.getContent());

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section3 = new UISheetUrl(toolbar);
        section3.setCaption("相关操作");
        section3.addUrl().setName("查看今日所有消息").setSite("FrmMessages").putParam("action", "all");
        // The service supplies the neighbouring message ids, and each navigation link is added
        // only when its id is non-empty.
        String previousId = dataOut.getString("previous_");
        if (!Utils.isEmpty(previousId)) {
            section3.addUrl().setName("上一条").setSite("FrmMessages.show").putParam("msgId", previousId);
        }
        String nextId = dataOut.getString("next_");
        if (!Utils.isEmpty(nextId)) {
            section3.addUrl().setName("下一条").setSite("FrmMessages.show").putParam("msgId", nextId);
        }

        return jspPage;
    }

    // 预约服务异步生成Excel文件消息
    public IPage monitor() {
        JsonPage jsonPage = new JsonPage(this);
        var msgId = getRequest().getParameter("msgId");
        if (Utils.isEmpty(msgId)) {
            return jsonPage.setResultMessage(false, "消息id不允许为空");
        }
        var query = AdminServices.TAppMessage.download.callRemote(new CenterToken(this), DataRow.of("UID_", msgId));
        var dataOut = query.dataOut();
        if (query.isFail()) {
            return jsonPage.setResultMessage(false, dataOut.message());
        }
        var process = dataOut.getInt("Process_");
        var content = dataOut.getString("Content_");
        if (MessageProcess.wait.ordinal() == process || MessageProcess.working.ordinal() == process) {
            jsonPage.put("process", MessageProcess.wait.name());
            return jsonPage.setResultMessage(true, "系统正在处理您的请求...");
        } else if (MessageProcess.error.ordinal() == process) {
            jsonPage.put("process", MessageProcess.error.name());
            return jsonPage.setResultMessage(false, "生成文件失败请查看消息详情或联系客服协助");
        } else if (MessageProcess.ok.ordinal() == process) {
            jsonPage.put("process", MessageProcess.ok.name());
            ExcelFielEntity entity = new Gson().fromJson(content, ExcelFielEntity.class);

            // 生成可下载url
            String ossUrl = ExportExcelFile.buildUrl(entity.getObject(), new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate()); // 五分钟后过期
            jsonPage.put("ossUrl", ossUrl);
            long expiration = entity.getExpiration();
            jsonPage.put("expiration", expiration);
            // The client is pointed at finish to clean up once the download is done.
            jsonPage.put("finishUrl", String.format("FrmMessages.finish?msgId=%s", msgId));
            return jsonPage.setResultMessage(true, "导出文件已经生成，你现在可以下载了");
        } else if (MessageProcess.finish.ordinal() == process) {
            jsonPage.put("process", MessageProcess.finish.name());
            return jsonPage.setResultMessage(true, content);
        }
        return jsonPage.setResultMessage(false, "错误的消息状态");
    }

    // 删除导出服务生成的文件
    public IPage finish() {
        JsonPage jsonPage = new JsonPage(this);
        var msgId = getRequest().getParameter("msgId");
        if (Utils.isEmpty(msgId)) {
            return jsonPage.setResultMessage(false, "消息id不允许为空");
        }
        var query = AdminServices.TAppMessage.download.callRemote(new CenterToken(this), DataRow.of("UID_", msgId));
        var dataOut = query.dataOut();
        if (query.isFail()) {
            return jsonPage.setResultMessage(false, dataOut.message());
        }
        var content = dataOut.getString("Content_");
        var queue = new QueueDeleteExcel();
        try {
            ExcelFielEntity entity = new Gson().fromJson(content, ExcelFielEntity.class);
            long expiration = entity.getExpiration();
            long timestamp = new Datetime().getTimestamp();
            // Equal timestamps still pass; only a time strictly after the expiry is refused.
            if (timestamp > expiration) {
                return jsonPage.setResultMessage(false, "已过了文件下载有效时间，请重新建立导出任务");
            }
            queue.append(entity.getObject());
        } catch (Exception e) {
            log.warn("content {}, error {}", content, e.getMessage(), e);
            return jsonPage.setResultMessage(false, "消息格式错误");
        }
        // The read-state result is not checked; only the finish call's failure is returned to the
        // client.
        AdminServices.TAppMessage.update_state.callRemote(new CenterToken(this), DataRow.of("UID_", msgId, "Status_", 1)); // 等待下载完成后将消息改为已读
        var update = AdminServices.TAppMessage.finish.callRemote(new CenterToken(this), DataRow.of("UID_", msgId)); // 等待下载完成后将消息改为结束
        if (update.isFail()) {
            return jsonPage.setResultMessage(false, update.dataOut().message());
        }
        // The new unread count is returned so the page can update its badge.
        int unread = InstantMessage.unread(this);
        jsonPage.put("msgNum", unread);
        return jsonPage.setResultMessage(true, "success");
    }

    // 预约服务下载生成的excel文件
    public IPage download() {
        JsonPage jsonPage = new JsonPage(this);
        var msgId = getRequest().getParameter("msgId");
        if (Utils.isEmpty(msgId)) {
            return jsonPage.setResultMessage(false, "消息id不允许为空");
        }
        var query = AdminServices.TAppMessage.download.callRemote(new CenterToken(this), DataRow.of("UID_", msgId));
        var dataOut = query.dataOut();
        if (query.isFail()) {
            return jsonPage.setResultMessage(false, dataOut.message());
        }
        var content = dataOut.getString("Content_");
        ExcelFielEntity entity = new Gson().fromJson(content, ExcelFielEntity.class);
        long expiration = entity.getExpiration();
        long timestamp = new Datetime().getTimestamp();
        // Downloads are refused once the current timestamp passes the stored expiry; equal values
        // still pass.
        if (timestamp > expiration) {
            return jsonPage.setResultMessage(false, "已过了文件下载有效时间");
        }
        var queue = new QueueDeleteExcel();
        queue.append(entity.getObject());
        var update = AdminServices.TAppMessage.finish.callRemote(new CenterToken(this), DataRow.of("UID_", msgId)); // 等待下载完成后将消息改为结束
        if (update.isFail()) {
            return jsonPage.setResultMessage(false, update.dataOut().message());
        }

        // 生成可下载url
        String ossUrl = ExportExcelFile.buildUrl(entity.getObject(), new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate()); // 五分钟后过期
        jsonPage.put("ossUrl", ossUrl);
        return jsonPage.setResultMessage(true, "success");
    }

    /**
     * Placeholder page that only echoes the requested msgId back, HTML-escaped.
     */
    public IPage reply() {
        UICustomPage jspPage = new UICustomPage(this);
        var msgId = getRequest().getParameter("msgId");
        Block106 block106 = new Block106(jspPage.getContent());
        block106.getContent().setText("您要回应的msgId：" + escapeHtml(msgId) + ", 此功能还在开发中");
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps every other character. For
     * example, "a<b&'c" becomes "a&lt;b&amp;&#39;c". Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 修改消息状态
    public IPage update_status() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMessages")) {
            String[] uids = getRequest().getParameterValues("uids");
            // With nothing ticked, no service call is made and the user is asked to select
            // messages.
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择需要标识的消息");
                return new RedirectPage(this, "FrmMessages");
            }
            // The target status comes from "opera". For example, "1" gives 1, while a missing or
            // non-numeric value gives 0, meaning unread.
            int status = Utils.strToIntDef(getRequest().getParameter("opera"), 0);
            // Updates go one at a time and stop at the first failure. Messages updated before it
            // keep their new status, and the failure note replaces the success note.
            for (var msgId : uids) {
                var svr = AdminServices.TAppMessage.update_state.callRemote(new CenterToken(this), DataRow.of("UID_", msgId, "Status_", status));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmMessages");
                }
            }
            buff.setValue("msg", "消息状态更新成功！");
            return new RedirectPage(this, "FrmMessages");
        }
    }

    // 将全部消息标为已读
    public IPage readAll() {
        // Asks the service to mark every message read, then redirects to the list with a success
        // or failure note; the phone header's read-all menu links here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMessages")) {
            var svr = AdminServices.TAppMessage.readAll.callRemote(new CenterToken(this), new DataSet());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmMessages");
            }
            buff.setValue("msg", "全部已读！");
            return new RedirectPage(this, "FrmMessages");
        }
    }

    /**
     * Prints a download link for a sample stored file path, valid until the end of today.
     */
    public static void main(String[] args) {
        String objectName = "2022-03-04/911001/a7dce21199a141e5afd782dc6e9623cf/2022-03-04_911001_销售单数据.xls";
        System.out.println(ExportExcelFile.buildUrl(objectName, new Datetime().toDayEnd().asBaseDate()));
    }

    /**
     * Passes funcId to the base form's default call handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
