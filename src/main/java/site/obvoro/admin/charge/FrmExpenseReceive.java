/*
 * Builds a report page that lists, per account set, platform-fee balances and the fees of the
 * twelve months after a queried month. execute assembles a search form, seeds it with defaults and
 * ties it to a per-user memory buffer, then reads the request into it. It sends the form's row to
 * the remote SvrExpenseReceive search service and renders the returned dataset as card chunks on
 * phones or as a grid elsewhere. Finally it adds toolbar help and shows, then clears, any message
 * left in the same buffer.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "McPlatformRental", name = "平台费用预收账款表", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmExpenseReceive extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // The buffer is keyed by the user code and this class's name, so values kept in it belong
        // to one user and this page; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpenseReceive")) {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            // Seeds status_ with 2 and ym_ with the current year-month, so the first search has a
            // month to query; request values read later can replace them.
            DataRow searchCurrent = new DataRow();
            searchCurrent.setValue("status_", 2);
            searchCurrent.setValue("ym_", new FastDate().getYearMonth());
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_")
                    .title("帐套编号、帐套简称")
                    .autofocus(true));

            // Optional filters start hidden and keep that on phones; other clients switch to
            // selectable display and a separate PC template id, so both settings must change
            // together.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The month is the only required filter and is fixed in place, since the grid's
            // monthly columns are derived from it.
            search.addBlock(style.getDatetime("查询年月", "ym_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM")
                    .required(true))
                    .fixed(search);

            search.addBlock(style.getCodeName("帐套简称", "obj_code_", new String[]{DialogConfig.showsaOurInfoDialog()}));
            search.addBlock(style.getCodeName("客户简称", "cus_code_", new String[]{DialogConfig.showCusDialog()}));

            // A LinkedHashMap keeps insertion order, so the empty-key "all" entry stays the first
            // option, ahead of the status entries copied from TypeSet.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            for (String key : TypeSet.getCorpNoStatus().keySet()) {
                statusMap.put(key, TypeSet.getCorpNoStatus().get(key));
            }
            search.addBlock(style.getString("帐套状态", "status_").toMap(statusMap)).display(display);

            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<>();
            paymentTypeMap.put("", "所有类型");
            // Keys are enum ordinals as strings, so reordering PaymentTypeEnum changes the codes
            // submitted for this filter.
            for (OurInfoEntity.PaymentTypeEnum item : OurInfoEntity.PaymentTypeEnum.values())
                paymentTypeMap.put(String.valueOf(item.ordinal()), item.name());

            search.addBlock(style.getString("付费类型", "payment_type_").toMap(paymentTypeMap)).display(display);

            // Balance filter codes: empty for no filter, "0" for zero, "1" for positive and "-1"
            // for negative balances.
            LinkedHashMap<String, String> endAmountMap = new LinkedHashMap<>();
            endAmountMap.put("", "所有");
            endAmountMap.put("0", "等于0");
            endAmountMap.put("1", "大于0");
            endAmountMap.put("-1", "小于0");

            search.addBlock(style.getString("期末余额", "end_amount_").toMap(endAmountMap)).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // The service receives the form's row as filled by defaults and request input; on
            // failure only a message is set and rendering still goes on with whatever dataOut
            // holds.
            ServiceSign svr = AdminServices.SvrExpenseReceive.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail())
                page.setMessage(svr.dataOut().message());
            // ym is read after the request has been applied, so the grid columns follow the month
            // actually searched.
            String ym = search.dataRow().getString("ym_");
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // 帐套简称
                VuiBlock2101 objNameBlock = new VuiBlock2101(chunk);
                objNameBlock.slot0(chunkStyle.getIt());
                // The supplier reads dataOut's current record, prefixing the name with the
                // payment-type span when TypeSet maps that type, and linking the name to
                // TFrmOurInfo.modifyCorp in a new tab with obj_code_ as corpNo.
                objNameBlock.slot1(chunkCommonStyle.getCustomString("", "obj_name_", () -> {
                    String span = TypeSet.getGridPaymentType().get(dataOut.getInt("payment_type_"));
                    UIUrl url = new UIUrl(null);
                    url.setTarget("_blank");
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", dataOut.getString("obj_code_"));
                    url.setText(dataOut.getString("obj_name_"));
                    // A payment type without a mapped span adds nothing instead of the text
                    // "null".
                    return String.format("%s%s", span == null ? "" : span, url.toString());
                }));

                // 开帐日期
                VuiBlock1101 initDateBlock = new VuiBlock1101(chunk);
                // Shows the opening date through FastDate's string form.
                initDateBlock.slot0(chunkCommonStyle.getCustomRowString("开帐日期", "init_date_", () -> dataOut.getFastDate("init_date_").toString()));

                // 期初余额 本期增加
                VuiBlock2201 amountBlock1 = new VuiBlock2201(chunk);
                amountBlock1.slot0(chunkStyle.getNumber("期初余额", "init_amount_").formatStyle("0.00"));
                amountBlock1.slot1(chunkStyle.getNumber("本期增加", "add_amount_").formatStyle("0.00"));

                // 本期减少 期末余额
                VuiBlock2201 amountBlock2 = new VuiBlock2201(chunk);
                amountBlock2.slot0(chunkStyle.getNumber("本期减少", "finish_amount_").formatStyle("0.00"));
                amountBlock2.slot1(chunkStyle.getNumber("期末余额", "end_amount_").formatStyle("0.00"));
            } else {
                // 生成 DataGrid 对象
                DataGrid grid = page.createGrid(form, dataOut);
                new ItField(grid);
                StringField objNameCol = new StringField(grid, "帐套简称", "obj_name_", 8);
                // The column mirrors the phone card: the span is printed only when mapped, and the
                // whole cell links to the same account-set page.
                objNameCol.setShortName("")
                        .createText((record, html) -> {
                            String span = TypeSet.getGridPaymentType().get(record.getInt("payment_type_"));
                            if (span != null)
                                html.print(span);
                            html.print(record.getString("obj_name_"));
                        })
                        .createUrl((record, url) -> {
                            url.setTarget("_blank");
                            url.setSite("TFrmOurInfo.modifyCorp");
                            url.putParam("corpNo", record.getString("obj_code_"));
                        });
                new DoubleField(grid, "余额", "end_amount_", 6).setFormat("0.00");
                // Month columns are offsets from the queried month: column i shows month ym plus i
                // and reads expense_amount{i}_. With a December query, i=1 is January of the next
                // year and i=12 is December of the next year, since inc carries the year.
                Datetime now = new Datetime(ym);
                for (int i = 1; i <= 12; i++) {
                    Datetime date = now.inc(Datetime.DateType.Month, i);
                    new DoubleField(grid, String.format("%s年%s月", date.getYear(), date.format("MM")), String.format("expense_amount%d_", i), 6).setFormat("0.00");
                }
            }

            // Toolbar and help are added for both layouts, after the result area.
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("按帐套查看近一年内的平台费用");

            // A non-empty buffered message is shown once and then blanked, so it does not reappear
            // on the next load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is handed entirely to the base class default.
        return super.callDefault(funcId);
    }
}
