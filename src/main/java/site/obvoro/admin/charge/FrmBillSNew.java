/*
 * Builds a web report of platform fee balances per account set for one chosen year-month. execute
 * reads search conditions into a VuiForm whose values are kept in a per-user memory buffer, sends
 * that row to a remote search service, and renders the returned dataset. Phones get stacked chunks
 * and other clients get a grid. Both layouts link amounts to detail pages for the searched month.
 * A toolbar adds help text, column totals, a recalculation link and an export link, and export
 * queues the Excel file that link requests.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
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
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the page in the management report menu group; requests need the "service.book.manage"
 * permission, and prototype scope makes Spring build a new instance for each lookup.
 */
@Webform(module = "McPlatformRental", name = "平台费用汇总表", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmBillSNew extends CustomForm {

    public IPage execute() {
        UICustomPage page = new UICustomPage(this);

        // The buffer is keyed by the user code and the literal "FrmCorpExpenseReport" rather than
        // this class name, and try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpExpenseReport")) {

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            // Default conditions are status 2 and the current year-month; they are set before
            // readAll so request values can replace them.
            DataRow searchCurrent = new DataRow();
            searchCurrent.setValue("status_", 2);
            searchCurrent.setValue("ym_", new FastDate().getYearMonth());
            search.dataRow(searchCurrent);
            search.strict(false);

            // 搜索条件
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").title("帐套编号、帐套简称")
                    .autofocus(true));
            // On phones the optional filters below start hidden. Other clients switch them to
            // selectable display and use a separate template id, so the two layouts keep different
            // search templates.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // The year-month field is required and fixed to the form; its value later feeds every
            // detail link.
            search.addBlock(
                    style.getDatetime("查询年月", "ym_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                            .required(true))
                    .fixed(search);
            search.addBlock(
                    style.getCodeName("帐套简称", "obj_code_", DialogConfig.showsaOurInfoDialog()));
            search.addBlock(style.getCodeName("客户简称", "cus_code_", DialogConfig.showCusDialog()));

            // LinkedHashMap keeps insertion order, so the empty key labelled as all statuses stays
            // first, ahead of the status entries from TypeSet.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            for (String key : TypeSet.getCorpNoStatus().keySet()) {
                statusMap.put(key, TypeSet.getCorpNoStatus().get(key));
            }
            search.addBlock(style.getString("帐套状态", "status_").toMap(statusMap)).display(display);

            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<>();
            paymentTypeMap.put("", "所有类型");
            // Keys are enum ordinals as strings with constant names as labels, so the first
            // constant is sent as "0" and the second as "1".
            for (OurInfoEntity.PaymentTypeEnum item : OurInfoEntity.PaymentTypeEnum.values()) {
                paymentTypeMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("付费类型", "payment_type_").toMap(paymentTypeMap)).display(display);

            // Codes for the closing-balance filter: empty for all, "0" for equal to zero, "1" for
            // above zero, "2" for below zero.
            LinkedHashMap<String, String> endAmountMap = new LinkedHashMap<>();
            endAmountMap.put("", "所有");
            endAmountMap.put("0", "等于0");
            endAmountMap.put("1", "大于0");
            endAmountMap.put("2", "小于0");
            search.addBlock(style.getString("期末余额", "end_amount_").toMap(endAmountMap)).display(display);

            search.addBlock(style.getDatetime("下次收费年月", "next_expense_ym_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").required(false));
            // Config is loaded before readAll takes the request's submit/search values into the
            // search row that is sent to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // A failed call only sets the page message; rendering still goes on with whatever
            // dataOut holds.
            ServiceSign svr = AdminServices.SvrBillSNew.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }

            // Read once so every link lambda uses the searched month as both range ends, e.g. ym
            // 202405 gives ymFrom=202405 and ymEnd=202405.
            String ym = search.dataRow().getString("ym_");

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");
            if (getClient().isPhone()) {
                // 手机端
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The lambda reads dataOut's current record, so it must run while the chunk is
                    // positioned on each row. The payment-type prefix comes from TypeSet and is
                    // left blank when the type has no entry, leaving only the link to the
                    // account-set page.
                    block.slot1(chunkCommonStyle.getCustomString("", "obj_name_", () -> {
                        String span = TypeSet.getGridPaymentType().get(dataOut.getInt("payment_type_"));
                        UIUrl url = new UIUrl(null);
                        url.setTarget("_blank");
                        url.setSite("TFrmOurInfo.modifyCorp");
                        url.putParam("corpNo", dataOut.getString("obj_code_"));
                        url.setText(dataOut.getString("obj_name_"));
                        return String.format("%s%s", span == null ? "" : span, url.toString());
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    // Converts the opening date with toString on the FastDate taken from the
                    // current row.
                    block.slot0(chunkCommonStyle.getCustomRowString("开帐日期", "init_date_",
                            () -> dataOut.getFastDate("init_date_").toString()));
                }

                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber("期初余额", "init_amount_").formatStyle("0.00"));
                    // Each amount opens a detail page for that account set and month, and passes
                    // this form's simple name as the url parameter.
                    block.slot1(chunkStyle.getNumber("本期增加", "add_amount_").formatStyle("0.00").url(() -> {
                        return UrlRecord.builder("FrmCorpExpenseReport.getAddAmount")
                                .put("objCode", dataOut.getString("obj_code_"))
                                .put("ymFrom", ym)
                                .put("ymEnd", ym)
                                .put("url", FrmBillSNew.class.getSimpleName())
                                .build().getUrl();
                    }));
                }
                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getNumber("本期减少", "finish_amount_").formatStyle("0.00").url(() -> {
                        return UrlRecord.builder("FrmCorpExpenseReport.getFinishAmount")
                                .put("objCode", dataOut.getString("obj_code_"))
                                .put("ymFrom", ym)
                                .put("ymEnd", ym)
                                .put("url", FrmBillSNew.class.getSimpleName())
                                .build().getUrl();
                    }));
                    block.slot1(chunkStyle.getNumber("期末余额", "end_amount_").formatStyle("0.00").url(() -> {
                        return UrlRecord.builder("FrmCorpExpenseReport.getEndAmount")
                                .put("objCode", dataOut.getString("obj_code_"))
                                .put("ymFrom", ym)
                                .put("ymEnd", ym)
                                .put("url", FrmBillSNew.class.getSimpleName())
                                .build().getUrl();
                    }));
                }
                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString2("收费标准年月", "standard_ym_"));
                    // The format "0.##" drops trailing zeros, so 120.50 shows as 120.5 here, while
                    // the PC grid's "0.00" shows 120.50.
                    block.slot1(chunkStyle.getNumber("标准年月", "standard_amount_").formatStyle("0.##"));
                }
                {
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle.getString2("下次收费年月", "next_expense_ym_"));
                }
            } else {
                // PC端
                DataGrid grid = page.createGrid(form, dataOut);
                new ItField(grid);
                // createText prints the payment-type prefix only when TypeSet maps the row's type,
                // then the name. createUrl wraps that cell in a new-tab link to the account-set
                // page, keyed by obj_code_.
                new StringField(grid, "帐套简称", "obj_name_", 8).setShortName("").createText((row, html) -> {
                    String span = TypeSet.getGridPaymentType().get(row.getInt("payment_type_"));
                    if (span != null)
                        html.print(span);
                    html.print(row.getString("obj_name_"));
                }).createUrl((row, url) -> {
                    url.setTarget("_blank");
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", row.getString("obj_code_"));
                });
                new DateField(grid, "开账日期", "init_date_", 4);
                new DoubleField(grid, "期初", "init_amount_", 4).setFormat("0.00");
                // Link parameters match the phone layout exactly, so both layouts open the same
                // detail view for a given row and month.
                new DoubleField(grid, "本期增加", "add_amount_", 4).setFormat("0.00").createUrl((row, url) -> {
                    url.setSite("FrmCorpExpenseReport.getAddAmount");
                    url.putParam("objCode", row.getString("obj_code_"));
                    url.putParam("ymFrom", ym);
                    url.putParam("ymEnd", ym);
                    url.putParam("url", FrmBillSNew.class.getSimpleName());
                });
                new DoubleField(grid, "本期减少", "finish_amount_", 4).setFormat("0.00").createUrl((row, url) -> {
                    url.setSite("FrmCorpExpenseReport.getFinishAmount");
                    url.putParam("objCode", row.getString("obj_code_"));
                    url.putParam("ymFrom", ym);
                    url.putParam("ymEnd", ym);
                    url.putParam("url", FrmBillSNew.class.getSimpleName());
                });
                new DoubleField(grid, "期末", "end_amount_", 4).setFormat("0.00").createUrl((row, url) -> {
                    url.setSite("FrmCorpExpenseReport.getEndAmount");
                    url.putParam("objCode", row.getString("obj_code_"));
                    url.putParam("ymFrom", ym);
                    url.putParam("ymEnd", ym);
                    url.putParam("url", FrmBillSNew.class.getSimpleName());
                });
                new StringField(grid, "收费标准年月", "standard_ym_", 4).setAlign("center");
                new DoubleField(grid, "收费标准", "standard_amount_", 4).setFormat("0.00");
                new StringField(grid, "下次收费年月", "next_expense_ym_", 4).setAlign("center");
            }

            // The toolbar holds help text, totals, a recalculation link and the export link, which
            // are added in that order.
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("帐套积分余额汇总，查看指定时间范围的积分变化，查看下次收费日期");

            UISheetLine data = new UISheetLine(toolbar);
            data.setCaption("数据合计");
            {
                // 设置合计行
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();
                new StrongItem(new UIComponent(data)).setName("总期初").setValue(sr.getDouble("init_amount_"));
                new StrongItem(new UIComponent(data)).setName("总本期增加").setValue(sr.getDouble("add_amount_"));
                new StrongItem(new UIComponent(data)).setName("总本期减少").setValue(sr.getDouble("finish_amount_"));
                new StrongItem(new UIComponent(data)).setName("总期末").setValue(sr.getDouble("end_amount_"));
            }

            UISheetUrl link = new UISheetUrl(toolbar);
            UrlRecord urlCode = link.addUrl();
            // Link to the integral recalculation page, whose site is also used as the link target.
            urlCode.setName("平台积分汇总表回算").setSite("TWebSysDataCheck.calIntegral").setTarget("TWebSysDataCheck.calIntegral");

            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            UrlRecord url = sheetExport.addUrl();
            // The export link carries this search call's service id and export key, tying the file
            // to the query just run.
            url.setName("导出到文件").setSite("FrmCorpExpenseReport.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A message stored in the buffer is shown once and then cleared, so it does not
            // reappear on the next load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Queues an Excel export with header "original" set to the CSP ordinal, using the
     * FrmCorpExpenseReport export names that the toolbar link points to.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).headIn("original", Original.CSP.ordinal())
                .export("FrmCorpExpenseReport", "FrmCorpExpenseReport.export");

    }

    /**
     * Passes every function id to the default dispatch of the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
