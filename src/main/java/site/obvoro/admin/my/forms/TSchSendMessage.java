/*
 * Builds the page that searches sent short-message records: a search form supplies keyword, row
 * cap and date range, a remote search service runs on those values, and the result is drawn as
 * phone blocks or as a desktop grid. A per-user memory buffer backs the form and also carries a
 * one-time message. The toolbar export link carries the search's service id and export key, and
 * exportList hands the export on to the Excel export queue.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "it", name = "简讯发送查询", group = MenuGroupEnum.管理报表)
@Permission("other.addressbook")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-09-06")
public class TSchSendMessage extends CustomForm {

    /**
     * Steps run in a fixed order: defaults, then saved config, then request values, then the
     * service call, then rendering and the export link.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("简讯发送记录查询");
        // 取得用户自定义配置信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSendMessage")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchSendMessage").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // These defaults are set before loadConfig and readAll, so they hold only when neither
            // saved config nor the submitted request supplies a value.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(searchStyle.getDateRange("时间范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The default range runs from the first day of the current month to today; on the
            // 15th, for example, it covers the 1st through the 15th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = AdminServices.TAppSendMsg.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                // 提示错误信息并跳出程序
                jspPage.setMessage(svr.dataOut().message());
                // On failure the page returns with only the error message, with no result view and
                // no export link.
                return jspPage;
            }
            // 读取查询结果
            DataSet dataOut = svr.dataOut();
            // 判断是否为手机端进行输出
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style.getIt());
                block11.slot1(style.getString2("", "TBDate_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The lambda reads AppUser_ from whatever row dataOut is on when it is called, not
                // when the block is built.
                block2.slot0(style.getRowString2("操作人员", "AppName").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("AppUser_"));
                    return url.getUrl();
                }));
                block2.slot1(style.getRowString2("收信人员", "GetMan_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("手机号码", "Tel_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style.getRowString2("短信内容", "Content_"));
            } else {
                // 建立一个列表并自动化处理查询结果
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col1 = new DateTimeField(grid, "发送时间", "TBDate_", 6);
                col1.setAlign("center").setShortName("");

                var col2 = new StringField(grid, "手机号码", "Tel_", 6);
                col2.setAlign("center");

                var col3 = new StringField(grid, "短信内容", "Content_", 18);

                var col4 = new StringField(grid, "操作人员", "AppName", 4);
                // For each record the operator name links to the UserInfo page, with that record's
                // AppUser_ as the code parameter.
                col4.createUrl((record, url) -> {
                    url.setSite("UserInfo");
                    url.putParam("code", record.getString("AppUser_"));
                });

                var col5 = new StringField(grid, "收信人员", "GetMan_", 4);
            }

            // 创建导出url
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出简讯发送信息").setSite("TSchSendMessage.exportList");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer is shown once and then cleared, so it does not come
            // back on the next visit.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Runs the export through ExportExcelQueue under this form's name and this function's path,
     * which the toolbar link targets.
     */
    public IPage exportList() throws Exception {
        return new ExportExcelQueue(this).export("TSchSendMessage", "TSchSendMessage.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
