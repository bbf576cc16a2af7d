/*
 * Builds an admin page for message reports in two steps. execute lists the reports that match the
 * search filters, and content shows one reported message and posts a handling opinion for it. Each
 * step opens a per-user MemoryBuffer: execute uses the key "FrmManageReport" and content uses
 * "FrmManageReport.content". After a successful save, content writes "保存成功" into the msg entry of
 * execute's buffer and redirects there, and execute shows that text once and then clears it.
 * Phones get a stacked card layout, while other clients get a grid whose operation column links to
 * content with the row's msg_id_ as msgId.
 */
package site.obvoro.admin.message.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.message.MessageServicesConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 举报信息：审核及查询记录
 */
@Webform(name = "举报信息管理", module = "admin", group = MenuGroupEnum.日常操作)
@Permission("users")
@Scope("prototype")
@Component
@LastModified(name = "张三", date = "2024-04-16")
public class FrmManageReport extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询消息举报记录");

        // The buffer is bound to the search form and also holds the one-shot msg left by content;
        // it is closed when this try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmManageReport")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // Extra filters start hidden (默认隐藏) on phones and become selectable (选择显示) on other
            // clients, and each client type gets its own template id, e.g.
            // FrmManageReport_execute_search_pc on a desktop.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString("消息id", "msg_id_")).display(display);
            search.addBlock(style.getString("消息状态", "status_")
                    .toMap("0", "未处理").toMap("1", "已处理"))
                    .display(display);

            search.loadConfig(this);
            // readAll fills search.dataRow() from the request, and that same row is sent unchanged
            // as the service's filter row.
            search.readAll(this.getRequest(), "submit", "search");

            var svr = MessageServicesConfig.SvrManageReport.getReportMessages.callRemote(new CenterToken(this), search.dataRow());
            // On failure the page shows only the service message and no list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("消息id", "msg_id_"));
                // The lambda reads msg_id_ from whichever dataOut row is current when it runs, and
                // passes it to content as msgId.
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmManageReport.content");
                    url.putParam("msgId", dataOut.getString("msg_id_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("举报理由", "desc_"));

                var block3 = new VuiBlock2101(chunk);
                // status_ is a number that indexes the list, so 0 shows 未处理 and 1 shows 已处理,
                // matching the codes in the search filter's map.
                block3.slot0(chunkStyle.getRowNumber("消息状态", "status_").toList(new String[]{"未处理", "已处理"}));
                block3.slot1(chunkStyle.getRowString2("处理结果", "detail_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("举报时间", "create_time_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "消息id", "msg_id_", 15);
                new StringField(grid, "举报理由", "desc_", 15);
                // The radio options are added in the same order, so 0 and 1 map to the same labels
                // as in the phone layout.
                new RadioField(grid, "消息状态", "status_", 4).add("未处理", "已处理").setAlign("center");
                new StringField(grid, "处理结果", "detail_", 15);
                new StringField(grid, "举报时间", "create_time_", 8).setAlign("center");
                {
                    var opera = new OperaField(grid, "操作", 2);
                    opera.setShortName("");
                    opera.setValue("内容");
                    // Each grid row's link carries that record's msg_id_ as msgId, which content
                    // reads back.
                    opera.createUrl((record, url) -> {
                        url.setSite("FrmManageReport.content");
                        url.putParam("msgId", record.getString("msg_id_"));
                    });
                }
            }
            // Shows the message saved by content and then blanks it, so it appears only once after
            // the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage content() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("消息举报详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("审核举报记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmManageReport.content")) {
            // The same msgId feeds both the detail query below and the later judge call, so both
            // act on the same report.
            String msgId = jspPage.getValue(buff, "msgId");
            ServiceSign svr = MessageServicesConfig.SvrManageReport.getDetailMessage
                    .callRemote(new CenterToken(this), DataRow.of("msgId", msgId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            var grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            var col1 = new StringField(grid, "发送人", "sender", 6);
            var col2 = new StringField(grid, "接收人", "reciever", 6);
            var col3 = new StringField(grid, "发送时间", "AppDate_", 6);
            var col4 = new StringField(grid, "摘要", "Subject_", 10);

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmManageReport.content");
            form.setId("form");

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            // The footer button submits the form with the 'modify' operation; without a
            // submission, readAll below returns empty and no judge call is made.
            footer.addButton("处理", String.format("javascript:submitForm('%s','modify')", form.getId()));

            var stringField = new StringField(form, "处理意见", "detail_");

            // On phones the grid columns are regrouped into separate lines, and the opinion field
            // joins the grid as its last line.
            if (this.getClient().isPhone()) {
                stringField.setShortName("");
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(stringField).setTable(true);
            }

            // 读取客户端资料
            if (Utils.isEmpty(form.readAll())) {
                // No submitted data yet, so the page only shows the message detail and the empty
                // opinion form.
                return jspPage;
            }

            // 保存处理意见
            var svr1 = MessageServicesConfig.SvrManageReport.judge
                    .callRemote(new CenterToken(this), DataRow.of("msgId", msgId, "detail_", stringField.getString("detail_")));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // The success text goes into execute's buffer, not this method's, so the list page
            // shows it once after the redirect.
            try (MemoryBuffer messageBuffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmManageReport")) {
                messageBuffer.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmManageReport");
            }
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch is left to the default mechanism, which routes funcId to execute, content and
        // the other page methods.
        return super.callDefault(funcId);
    }
}
