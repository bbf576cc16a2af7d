/*
 * Queries coin consumption records and lists them. A search form, tied to a per-user memory
 * buffer, collects a consumption type and a required date range that defaults to the current
 * month. The whole form row goes to the remote search service. The rows it returns are drawn as
 * stacked blocks on phones and as a two-line grid elsewhere. The export link carries the search's
 * service id and export key, and export() hands the request to ExportExcelQueue.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "it", name = "藤币消费查询", group = MenuGroupEnum.管理报表)
@Submenu(order = 10, parent = "TFrmPayment", subname = "消费明细")
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class TSchVIPPayTB extends CustomForm {

    /**
     * Builds help, search, results, export link and buffered message in that order. A failed
     * search returns early with only the message and no export link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("藤币消费查询");
        // 帮助页面
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("藤币消费查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchVIPPayTB")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchVIPPayTB")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // An empty value means no type filter; codes 0, 1 and 2 match the labels used when the
            // results are drawn below.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("消费类型", "Type_")
                            .toMap("", "请选择")
                            .toMap("0", "充值")
                            .toMap("1", "发送短信")
                            .toMap("2", "其它消费")));
            search.addBlock(style.getDateRange("消费日期", "Date_From", "Date_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // The defaults span the current month (for a 30-day month, the 1st to the 30th) and
            // are set before the config and request values are read.
            search.dataRow().setValue("Date_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("Date_To", new Datetime().toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The form's whole data row, including type and both dates, is sent as the query
            // input.
            ServiceSign svr = AdminServices.TAppVipPayTB.search
                    .callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 区域1
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString2("消费时间", "Date_")
                        .hideTitle(true));
                // 区域2
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // Maps type codes to labels; any other code shows as an empty string.
                block2.slot0(chunkCommonStyle.getCustomRowString("消费类型", "Type_", () -> {
                    String type = dataOut.getString("Type_");
                    if ("0".equals(type)) {
                        return "充值";
                    } else if ("1".equals(type)) {
                        return "发送短信";
                    } else if ("2".equals(type)) {
                        return "其他消费";
                    } else {
                        return "";
                    }
                }));
                block2.slot1(chunkStyle.getRowNumber("消费金额", "Amount_"));
                // 区域3
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                // Links the creator's name (AppName) to UserInfo with code set to the user code,
                // opening in a new tab. It shows nothing when there is no user code.
                block3.slot0(chunkCommonStyle.getCustomString("建档人员", "AppUser_", () -> {
                    String userCode = dataOut.getString("AppUser_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    UIUrl userUrl = new UIUrl(null);
                    userUrl.setText(dataOut.getString("AppName"));
                    userUrl.setSite("UserInfo");
                    userUrl.putParam("code", userCode);
                    userUrl.setTarget("_blank");
                    return userUrl.toString();
                }));
                block3.slot1(chunkStyle.getString2("建档时间", "AppDate_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateTimeField(grid, "消费时间", "Date_", 4);
                StringField col2 = new StringField(grid, "消费类型", "Type_", 4);
                // In the PC grid an unknown type code prints nothing.
                col2.createText((row, html) -> {
                    String type = row.getString("Type_");
                    if ("0".equals(type)) {
                        html.println("充值");
                    } else if ("1".equals(type)) {
                        html.println("发送短信");
                    } else if ("2".equals(type)) {
                        html.println("其他消费");
                    }
                });
                new DoubleField(grid, "消费金额", "Amount_", 4);
                new UserField(grid, "建档人员", "AppUser_", "AppName");
                StringField col6 = new StringField(grid, "建档时间", "AppDate_", 4);
                col6.setShortName("");

                // The second grid line holds a blank cell followed by the remark. It is hidden for
                // records whose remark is empty.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // The remark spans all master fields but one. With the six master columns here it
                // spans 5, filling the row beside the blank first cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 添加导出按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);

            // The export URL targets this form's export function and passes the search service id
            // and export key.
            UrlRecord url = section2.addUrl();
            url.setSite("TSchVIPPayTB.export");
            url.setName("导出excel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 弹出输出错误讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, using the export function's site as the
     * target.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchVIPPayTB", "TSchVIPPayTB.export");
    }

    /**
     * Hands dispatch of the requested function id to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
