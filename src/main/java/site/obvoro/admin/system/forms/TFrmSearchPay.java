/*
 * Builds the payment-record query page: a search form whose fields are read from the request and
 * kept per user in a memory buffer, a remote PaymentSearch call fed with that form's row, and a
 * result view that is a card layout on phones and a column grid elsewhere. The form's data row is
 * the only input passed to the service, so each field added to the form travels as a parameter
 * under its field code. After the results are laid out, the money and coin columns are totalled
 * into the toolbar. A message left in the buffer under msg is shown once and then cleared.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/*
 * 缴费记录查询界面
 * */
@Webform(module = "McPlatformRental", name = "缴费查询", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-09")
public class TFrmSearchPay extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("缴费查询");

        // The buffer is keyed by buffer type, user code and form name, so each user keeps their
        // own search state; try-with-resources closes it on every exit, including the early return
        // after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSearchPay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            //这里就是吧前端传过来的字段拿到DataRow中,方便作为参数传递
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            //控制字段是否可以在dataRow拿取不存在的字段
            search.strict(false);
            // The action is this class's simple name, so the form submits back to this same page.
            search.action(this.getClass().getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // Filter blocks added below use this display mode: 默认隐藏 on phones, switched to 选择显示 on
            // other clients.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机环境下所使用的view模板
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // The PC template id overwrites the phone one set just above, so these two calls must
            // stay in this order.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // 可以明确指定在PC环境下,所使用的view模板
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // The pattern only accepts four digits, a dash, two digits, a dash and two digits, so
            // a value such as 24-1-5 does not match.
            search.addBlock(style.getDateRange("缴费时间", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // The empty key goes in first so the default choice sends an empty PayType_;
            // LinkedHashMap keeps it on top and the rest in the order TypeSet returns them.
            LinkedHashMap<String, String> payTypeMap = new LinkedHashMap<>();
            payTypeMap.put("", "请选择");
            for (String key : TypeSet.getPayType().keySet()) {
                payTypeMap.put(key, TypeSet.getPayType().get(key));
            }
            search.addBlock(style.getString("缴费方式", "PayType_").toMap(payTypeMap)).display(display);
            // Codes 0, 1 and 2 appear in the same order as the three status labels used by the
            // phone and grid views below.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            statusMap.put("0", "待审核");
            statusMap.put("1", "已生效");
            statusMap.put("2", "已作废");
            search.addBlock(style.getString("当前状态", "Status_").toMap(statusMap)).display(display);

            search.loadConfig(this);
            // readAll fills search.dataRow() from the request, and that whole row is what the
            // service receives.
            search.readAll(getRequest(), "submit", "search");

            // 调用后端服务
            ServiceSign svr = AdminServices.TAppCharge.PaymentSearch.callRemote(new CenterToken(this), search.dataRow());
            // On failure only the service message is shown; no result view, totals or toolbar are
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get one card per record built from these blocks; other clients get a grid
            // with the same fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                //参考的数据集
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("公司简称", "ShortName_").hideTitle(true));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The lambda reads PayDate_ from whichever record is current in dataOut when the
                // slot renders and keeps only the date part.
                block2.slot0(chunkCommonStyle.getCustomRowString("缴费日期", "PayDate_", () -> dataOut.getDatetime("PayDate_").getDate()));
                // Labels are TypeSet's pay type values in map order, the same list the grid column
                // uses.
                block2.slot1(chunkStyle.getRowNumber("缴费方式", "PayType_").toList(TypeSet.getPayType().values().toArray(new String[]{})));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("充值金额", "PayMoney_").formatStyle("0.##"));
                block3.slot1(chunkStyle.getRowNumber("兑换藤币", "PayTcoin_").formatStyle("0.##"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // Three labels in status-code order 0, 1, 2; the last two carry an inline status
                // icon.
                block4.slot0(chunkStyle.getRowNumber("当前状态", "Status_").toList("待审核", String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已生效", ImageConfig.SURE_STATUS()),
                        String.format("<img style='margin-top: -0.125rem;' src='%s' /> 已作废", ImageConfig.CANCLE_STATUS())));
                block4.slot1(chunkStyle.getRowString2("登记人员", "AppName_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString2("审核时间", "UpdateDate_"));
                block5.slot1(chunkStyle.getRowString2("审核人员", "UpdateName_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, "缴费日期", "PayDate_");
                new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
                RadioField col3 = new RadioField(grid, "缴费方式", "PayType_", 6);
                col3.add(TypeSet.getPayType().values().toArray(new String[]{}));

                new DoubleField(grid, "充值金额", "PayMoney_", 4).setFormat("0.##");
                new DoubleField(grid, "兑换藤币", "PayTcoin_", 4).setFormat("0.##");

                RadioField col6 = new RadioField(grid, "当前状态", "Status_", 4);
                col6.add("待审核", String.format("<img src='%s' /> 已生效", ImageConfig.SURE_STATUS()), String.format("<img src='%s' /> 已作废", ImageConfig.CANCLE_STATUS()));

                new StringField(grid, "备注", "Remark_", 6);
                new StringField(grid, "登记人员", "AppName_", 4);

                new StringField(grid, "审核人员", "UpdateName_", 4);
                new StringField(grid, "审核时间", "UpdateDate_", 6);
            }

            // Totals cover every record of dataOut once run() has been called; for two rows with
            // PayMoney_ 100 and 50.5, 总充值金额 shows 150.5.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("PayMoney_", "PayTcoin_");
            sr.run();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("缴费查询");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总充值金额").setValue(sr.getDouble("PayMoney_"));
            new StrongItem(section2).setName("总兑换藤币").setValue(sr.getDouble("PayTcoin_"));

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("缴费审核").setSite("TFrmPayExamine");

            // A message left under msg in this user's buffer is shown once, then blanked so a
            // later load does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Any function id is routed to the base form's default dispatch.
        return super.callDefault(funcId);
    }
}
