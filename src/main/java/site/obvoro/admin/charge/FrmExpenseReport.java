/*
 * Builds an admin report of top-ups and coin spending per account set and month, plus two
 * drill-down pages for one company and month. execute fills a filter form with defaults, lets
 * saved config and the request override them, and sends the whole form row to the remote search
 * service. It then draws the rows as cards on phones or as a grid elsewhere, and adds column
 * totals to the toolbar. Links on the amounts carry corpNo and ym to payDetail or expenseDetail.
 * Those pages read both values through a per-page MemoryBuffer, turn ym into a month range and
 * call the matching detail service.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.text.ParseException;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes the Spring container build a new instance on each lookup instead of
 * sharing one singleton.
 */
@Webform(module = "McPlatformRental", name = "帐套消费统计", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "李明", date = "2024-04-09")
public class FrmExpenseReport extends CustomForm {

    /**
     * Flow: build the filter form, call the search service, render the rows for the client type,
     * add totals, then show any one-shot message left in the buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // try-with-resources closes the buffer on every exit, including the early return when the
        // service call fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpenseReport")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // On phones the extra filters use the hidden-by-default display and the plain template
            // id; on other clients both switch to the selectable display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //付费类型
            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<>();
            // The empty key is inserted first, and LinkedHashMap keeps insertion order, so "all
            // types" heads the list. Enum constants are keyed by ordinal as text, e.g. the first
            // constant is "0".
            paymentTypeMap.put("", "所有类型");
            for (var item : OurInfoEntity.PaymentTypeEnum.values()) {
                paymentTypeMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("付费类型", "PaymentType_").toMap(paymentTypeMap)).display(display);
            // Defaults are written here, before loadConfig and readAll run, so those later calls
            // may overwrite them. PaymentType_ starts on ordinal 0.
            search.dataRow().setValue("PaymentType_", 0);
            //统计日期
            search.addBlock(style
                    .getDateRange("日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            // The date range defaults to the first through last day of the current month.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            //帐套状态
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            // Status options are copied in TypeSet's iteration order, after the empty "all
            // statuses" entry.
            for (var key : TypeSet.getCorpNoStatus().keySet()) {
                statusMap.put(key, TypeSet.getCorpNoStatus().get(key));
            }
            search.addBlock(style.getString("帐套状态", "Status_").toMap(statusMap)).display(display);
            search.dataRow().setValue("Status_", 2);
            search.loadConfig(this);
            // The form row is complete only after readAll, which is why the service call comes
            // after this line.
            search.readAll(this.getRequest(), "submit", "search");

            // The whole form row is sent as service input, so field codes such as PaymentType_,
            // Status_ and TBDate_From must match what the service reads.
            var svr = AdminServices.SvrExpenseReport.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure the service message is shown and the page returns without rows or totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // Phone clients get stacked cards built from VuiBlock2101 pairs; other clients get the
            // grid in the else branch.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The supplier takes no row argument and reads dataOut's current record, so each
                // card shows whichever row dataOut points at when the supplier runs.
                block1.slot1(chunkCommonStyle.getCustomString("", "ShortName_", () -> {
                    // A payment type missing from the grid map yields null, and then only the
                    // company link is printed.
                    var span = TypeSet.getGridPaymentType().get(dataOut.getInt("PaymentType_"));
                    var url = new UIUrl(null);
                    url.setTarget("_blank");
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url.setText(dataOut.getString("ShortName_"));
                    // The payment-type markup comes before the company link, e.g. a badge followed
                    // by the linked short name.
                    return "%s%s".formatted(span == null ? "" : span, url.toString());
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("统计年月", "YM"));
                block2.slot1(chunkStyle.getRowNumber("充值金额", "PayMoney_").formatStyle("0.##").url(() -> {
                    var url = new UrlRecord();
                    // A link is only set up when the amount is above zero. For zero or negative
                    // values the cell gets whatever an unset UrlRecord returns.
                    if (dataOut.getDouble("PayMoney_") > 0) {
                        url.setSite("FrmExpenseReport.payDetail");
                        url.putParam("corpNo", dataOut.getString("CorpNo_"));
                        url.putParam("ym", dataOut.getString("YM"));
                    }
                    return url.getUrl();
                }));//复写一行的视图渲染
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("兑换藤币", "PayTcoin_").formatStyle("0.##").url(() -> {
                    var url = new UrlRecord();
                    if (dataOut.getDouble("PayTcoin_") > 0) {
                        url.setSite("FrmExpenseReport.payDetail");
                        url.putParam("corpNo", dataOut.getString("CorpNo_"));
                        url.putParam("ym", dataOut.getString("YM"));
                    }
                    return url.getUrl();
                }));
                // Unlike the top-up columns, the spending link is built for every row, including
                // rows where Tcoin is zero.
                block3.slot1(chunkStyle.getRowNumber("消费藤币", "Tcoin").formatStyle("0.##").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmExpenseReport.expenseDetail");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url.putParam("ym", dataOut.getString("YM"));
                    return url.getUrl();
                }));//复写一行的视图渲染
            } else {
                // Desktop grid: the columns appear in creation order. The links carry the same
                // corpNo and ym parameters as the phone cards.
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "统计年月", "YM", 4);
                //公司简称
                var col3 = new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
                // The text renderer prints the payment-type markup, when the map has one, before
                // the short name. createUrl then links the cell to the company page in a new tab.
                col3.createText((record, html) -> {
                    var span = TypeSet.getGridPaymentType().get(record.getInt("PaymentType_"));
                    if (span != null) {
                        html.print(span);
                    }
                    html.print(record.getString("ShortName_"));
                }).createUrl((record, url) -> {
                    url.setTarget("_blank");
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });
                //充值金额
                var col4 = new DoubleField(grid, "充值金额", "PayMoney_", 4).setFormat("0.##");
                col4.createUrl((record, url) -> {
                    // The same above-zero rule as on phones keeps links off empty top-up cells.
                    if (record.getDouble("PayMoney_") > 0) {
                        url.setSite("FrmExpenseReport.payDetail");
                        url.putParam("corpNo", record.getString("CorpNo_"));
                        url.putParam("ym", record.getString("YM"));
                    }
                });
                //兑换藤币
                var col5 = new DoubleField(grid, "兑换藤币", "PayTcoin_", 4).setFormat("0.##");
                col5.createUrl((record, url) -> {
                    if (record.getDouble("PayTcoin_") > 0) {
                        url.setSite("FrmExpenseReport.payDetail");
                        url.putParam("corpNo", record.getString("CorpNo_"));
                        url.putParam("ym", record.getString("YM"));
                    }
                });
                //消费藤币
                var col6 = new DoubleField(grid, "消费藤币", "Tcoin", 4).setFormat("0.##");
                // The spending link is unconditional here too, matching the phone view.
                col6.createUrl((record, url) -> {
                    url.setSite("FrmExpenseReport.expenseDetail");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    url.putParam("ym", record.getString("YM"));
                });
                jspPage.add("grid", grid);
            }
            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("充值、消费统计");

            // SumRecord totals Tcoin, PayMoney_ and PayTcoin_ over every row of dataOut. Both
            // layouts share these toolbar totals.
            var sr = new SumRecord(dataOut);
            sr.addField("Tcoin", "PayMoney_", "PayTcoin_").run();
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总充值金额").setValue(sr.getDouble("PayMoney_"));
            new StrongItem(new UIComponent(section2)).setName("总兑换藤币").setValue(sr.getDouble("PayTcoin_"));
            new StrongItem(new UIComponent(section2)).setName("总消费藤币").setValue(sr.getDouble("Tcoin"));

            // "msg" works as a one-shot notice: it is shown once, then cleared in the buffer so
            // the next visit does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //消费明细
    public IPage expenseDetail() throws ParseException {
        // Spending detail for one company and month. It is reached from the Tcoin links, which
        // pass corpNo and ym.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmExpenseReport", "消费统计");
        header.setPageTitle("消费统计明细");
        // Its buffer name differs from the main report's, so values stored for this page stay
        // apart from the report's filters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpenseReport.expenseDetail")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            // ym comes from the summary's YM column. A value such as yyyy-MM loses its dashes to
            // become yyyyMM before Datetime parses it, and a parse failure surfaces as the
            // declared ParseException.
            Datetime ym = new Datetime(jspPage.getValue(buff, "ym").replace("-", ""));
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", corpNo);
            // The service receives Datetime month bounds, while the read-only header below shows
            // their getDate() text.
            headIn.setValue("TBDate_From", ym.toMonthBof());
            headIn.setValue("TBDate_To", ym.toMonthEof());
            var svr = AdminServices.SvrExpenseReport.expenseDetail.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            //功能条
            var search = jspPage.createSearch(buff);
            new StringField(search, "起始日期", "TBDate_From").setReadonly(true);
            new StringField(search, "截止日期", "TBDate_To").setReadonly(true);
            new StringField(search, "公司简称", "ShortName_").setReadonly(true);
            new DoubleField(search, "消费藤币", "Total").setFormat("0.##").setReadonly(true);
            // The header starts from the service's head row, such as ShortName_ and Total. The two
            // dates are then overwritten with this month's formatted bounds.
            search.setRecord(dataOut.head());
            search.current().setValue("TBDate_From", ym.toMonthBof().getDate());
            search.current().setValue("TBDate_To", ym.toMonthEof().getDate());
            search.getButtons();
            search.readAll();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //行号
            var it = new ItField(grid);
            //消费日期
            var col1 = new DateField(grid, "消费日期", "ExpenseDate_");
            //消费藤币
            var col2 = new DoubleField(grid, "消费藤币", "ExpenseTcoin_", 4).setFormat("0.##");
            //消费项目
            var col3 = new RadioField(grid, "消费项目", "ExpenseProject_", 6);
            // payDetail gives PayProject_ the same five labels in the same order.
            col3.add("平台使用费", "客制报表费", "短信费", "其他", "应用商店订购费");
            //备注
            var col4 = new StringField(grid, "备注", "Remark_", 8);
            //登记人员
            var col5 = new StringField(grid, "登记人员", "AppName_", 4);
            //审核人员
            var col6 = new StringField(grid, "审核人员", "UpdateName_", 4);
            //审核时间
            var col7 = new StringField(grid, "审核时间", "UpdateDate_", 8);
            // Phones regroup the columns into four lines, the last three as tables. Other clients
            // keep one column per field.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            jspPage.add("grid", grid);
            //totalize
            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("消费统计明细");
            //数据合计
            var sr = new SumRecord(dataOut);
            sr.addField("ExpenseTcoin_").run();
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总消费").setValue(sr.getDouble("ExpenseTcoin_"));
        }
        return jspPage;
    }

    //充值明细
    public IPage payDetail() throws ParseException {
        // Top-up detail for one company and month, reached from the PayMoney_ and PayTcoin_ links.
        // Its setup matches expenseDetail, down to the ym handling.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmExpenseReport", "消费统计");
        header.setPageTitle("缴费统计明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpenseReport.payDetail")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            Datetime ym = new Datetime(jspPage.getValue(buff, "ym").replace("-", ""));
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", corpNo);
            headIn.setValue("TBDate_From", ym.toMonthBof());
            headIn.setValue("TBDate_To", ym.toMonthEof());
            var svr = AdminServices.SvrExpenseReport.payDetail.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // Totals are computed before the header is built because they fill both the header
            // fields and the toolbar.
            var sr = new SumRecord(dataOut);
            sr.addField("PayMoney_", "PayTcoin_").run();
            //功能条
            var search = jspPage.createSearch(buff);
            new StringField(search, "起始日期", "TBDate_From").setReadonly(true);
            new StringField(search, "截止日期", "TBDate_To").setReadonly(true);
            new StringField(search, "公司简称", "ShortName_").setReadonly(true);
            new DoubleField(search, "充值金额", "PayMoney_").setFormat("0.##").setReadonly(true);
            new DoubleField(search, "兑换藤币", "PayTcoin_").setFormat("0.##").setReadonly(true);
            search.setRecord(dataOut.head());
            search.current().setValue("TBDate_From", ym.toMonthBof().getDate());
            search.current().setValue("TBDate_To", ym.toMonthEof().getDate());
            // The summed amounts replace any PayMoney_ or PayTcoin_ values from the head row, so
            // the header always agrees with the grid rows.
            search.current().setValue("PayMoney_", sr.getDouble("PayMoney_"));
            search.current().setValue("PayTcoin_", sr.getDouble("PayTcoin_"));
            search.getButtons();
            search.readAll();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //行号
            var it = new ItField(grid);
            //缴费日期
            var col1 = new DateField(grid, "缴费日期", "PayDate_");
            //充值金额
            var col2 = new DoubleField(grid, "充值金额", "PayMoney_", 4).setFormat("0.##");
            //兑换藤币
            var col3 = new DoubleField(grid, "兑换藤币", "PayTcoin_", 4).setFormat("0.##");
            //消费项目
            var col4 = new RadioField(grid, "消费项目", "PayProject_", 6);
            col4.add("平台使用费", "客制报表费", "短信费", "其他", "应用商店订购费");
            //备注
            var col5 = new StringField(grid, "备注", "Remark_", 8);
            //登记人员
            var col6 = new StringField(grid, "登记人员", "AppName_", 4);
            //审核人员
            var col7 = new StringField(grid, "审核人员", "UpdateName_", 4);
            //审核时间
            var col8 = new StringField(grid, "审核时间", "UpdateDate_", 8);
            // The phone layout uses four lines here as well. The last line pairs the reviewer name
            // with the review time.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
            jspPage.add("grid", grid);
            //totalize
            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("缴费统计明细");

            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总充值金额").setValue(sr.getDouble("PayMoney_"));
            new StrongItem(new UIComponent(section2)).setName("总兑换藤币").setValue(sr.getDouble("PayTcoin_"));
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Each function code is passed to the base class's default dispatch, with no routing of
        // its own.
        return super.callDefault(funcCode);
    }

}
