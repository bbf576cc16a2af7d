/*
 * Serves the platform-fee billing pages: a filterable bill list per company, a one-month
 * statement, a bill history over a date range, a month-by-month bill list for one company,
 * app-store order lines, and a receivables report. Each page method builds a UICustomPage and
 * restores its inputs through a MemoryBuffer keyed by user code and page name. It then calls a
 * remote TAppCharge service with a CenterToken and renders the returned DataSet as a phone card or
 * line layout, or as a PC grid, with totals in the toolbar. Pages reach one another through links
 * that carry corpNo, checkoutym or ym. The recalculation actions, backCount and batchMakeCharge,
 * start asynchronous charge calls and store a message in the buffer of the page they redirect to;
 * that page shows the message once and then clears it.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.text.ParseException;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.AsyncCallCharge;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the class as a web form in the management-report menu group. Only users holding
 * service.book.manage may open it. Prototype scope makes Spring create a new instance each time
 * the bean is requested, so per-request state never leaks between requests.
 */
@Webform(module = "McPlatformRental", name = "平台费用账单查询", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TFrmBillS extends CustomForm {

    /**
     * Main bill list. Builds the filter form, turns the chosen filters into a serviceBill request
     * and renders one row per returned bill inside form2. Each row carries a CorpNo_ checkbox, so
     * the selection can be posted to backCount. If the service fails, the page is returned early
     * and shows only the service message.
     */
    public IPage execute() {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        // 复选框全选
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });
        UIFooter footer = jspPage.getFooter();
        // On phones the footer's check-all control targets the checkboxName inputs of the card
        // layout. The PC grid gets its own check-all through allowCheckedAll further down.
        if (getClient().isPhone()) {
            footer.setCheckAllTargetId("checkboxName");
        }
        // Footer link to the receivables report produced by urgePayment.
        footer.addButton("藤币应收统计", "TFrmBillS.urgePayment");
        // Submits form2, whose action is TFrmBillS.backCount, so the checked companies are posted
        // for recalculation. form2 is only created later in this method, which is fine because the
        // call runs in the browser after the page is built.
        footer.addButton("回算", "javascript:submitForm('form2')");
        // 读取缓存数据，载入所有自定义变量
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBillS")) {
            // 设置搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer keyed "TFrmBillS" lets the form keep the user's last filters
            // between visits. backCount writes its message into this same buffer.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text search box gets focus on load. Its value is sent to the service under
            // the key "search", not under SearchText_.
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // 手机设备默认隐藏，电脑可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones use the plain search template and start the optional filters hidden. PC uses
            // the "_pc" template and lets the user choose which optional filters to show. The
            // display value chosen here is applied to every block added with display(display)
            // below.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // The empty key stands for no filter and is dropped before the service call. Every
            // other key is the enum ordinal as a string; for example, the first PaymentTypeEnum
            // constant becomes "0" and is sent as PaymentType_ = "0".
            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<String, String>();
            paymentTypeMap.put("", "所有类型");
            for (var item : OurInfoEntity.PaymentTypeEnum.values()) {
                paymentTypeMap.put(item.ordinal() + "", item.name());
            }
            search.addBlock(style.getString("付费类型", "PaymentType_").toMap(paymentTypeMap)).display(display);

            // The codes 0, 1 and 2 select an end balance equal to, above or below zero. They are
            // passed to the service unchanged, so the service must read the same three codes.
            LinkedHashMap<String, String> endAmountMap = new LinkedHashMap<String, String>();
            endAmountMap.put("", "所有");
            endAmountMap.put("0", "等于0");
            endAmountMap.put("1", "大于0");
            endAmountMap.put("2", "小于0");
            search.addBlock(style.getString("期末余额", "EndAmount_").toMap(endAmountMap)).display(display);

            // Status options are copied in the order TypeSet.getCorpNoStatus returns them, after
            // an empty "all statuses" entry.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<String, String>();
            statusMap.put("", "所有状态");
            for (String key : TypeSet.getCorpNoStatus().keySet()) {
                statusMap.put(key, TypeSet.getCorpNoStatus().get(key));
            }

            search.addBlock(style.getString("帐套状态", "Status_")
                    .toMap(statusMap))
                    .display(display);

            // The default status is seeded into the data row before readAll, so a value from the
            // request or the buffer can still replace it.
            search.dataRow().setValue("Status_", 2);

            // The start and end year-months are required. They are added with fixed(search) rather
            // than display(display), so unlike the optional filters they do not follow the phone
            // or PC visibility choice above.
            search.addBlock(style
                    .getDatetime("起始年月", "YMFrom_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true))
                    .fixed(search);
            search.addBlock(style
                    .getDatetime("截止年月", "YMEnd_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true)).fixed(search);
            // Both ends default to the current year-month, so a search the user leaves untouched
            // covers exactly one month.
            search.dataRow().setValue("YMFrom_", new FastDate().getYearMonth());
            search.dataRow().setValue("YMEnd_", new FastDate().getYearMonth());
            // The next-payment filter is typed through a year-month dialog and is sent only when
            // it is non-empty.
            search.addBlock(style.getString("下次缴费", "PaymentDate_")
                    .dialog(DialogConfig.showYMDialog())
                    .placeholder("下次缴费年月")).display(display);

            // The form config is loaded first. readAll then lays request values over the defaults
            // set above, so every getString below sees the user's choices.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String searchText = search.dataRow().getString("SearchText_");
            String endAmount = search.dataRow().getString("EndAmount_");
            String ymFrom = search.dataRow().getString("YMFrom_");
            String ymEnd = search.dataRow().getString("YMEnd_");
            String paymentType = search.dataRow().getString("PaymentType_");

            // Builds the service request. Search text, both year-months and status are always
            // sent, even when empty. The remaining filters are added only when they hold a value.
            DataRow dataIn = new DataRow();
            dataIn.setValue("search", searchText);
            dataIn.setValue("YMFrom_", ymFrom);
            dataIn.setValue("YMEnd_", ymEnd);
            dataIn.setValue("Status_", search.dataRow().getString("Status_"));
            // EndAmount_ is left out for both "" and "*". For example, picking "所有" yields "" and
            // sends no balance filter, while "大于0" sends "1".
            if (!"*".equals(endAmount) && !"".equals(endAmount))
                dataIn.setValue("EndAmount_", endAmount);
            if (!"".equals(paymentType))
                dataIn.setValue("PaymentType_", paymentType);
            if (!"".equals(search.dataRow().getString("PaymentDate_"))) {
                dataIn.setValue("PaymentDate_", search.dataRow().getString("PaymentDate_"));
            }
            // The same serviceBill endpoint is also called by detailS with CorpNo_ and YM_, and by
            // checkDetail with CorpNo_ alone. The keys sent decide which rows come back.
            ServiceSign svr = AdminServices.TAppCharge.serviceBill.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Results sit inside form2 so the row checkboxes are posted to backCount when the
            // footer's recalculation button submits it.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBillS.backCount");
            // 手机样式
            if (getClient().isPhone()) {
                // Phone layout: a card per record built from VuiBlock slots. The suppliers below
                // read dataOut directly rather than a passed record, so each value comes from
                // whichever row dataOut is positioned on when the chunk calls them.
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // The checkbox value is the company code. backCount reads these values from the
                // checkboxName parameter array.
                block11.slot0(chunkStyle.getCheckboxIt("checkboxName", () -> dataOut.getString("CorpNo_")));
                // Shows the company name as a link to TFrmOurInfo.modifyCorp in a new tab. It is
                // prefixed by the payment-type marker from getGridPaymentType, looked up by the
                // integer PaymentType_. When there is no marker for that type, the prefix is an
                // empty string rather than "null".
                block11.slot1(chunkCommonStyle.getCustomString("", "ShortName_", () -> {
                    String span = TypeSet.getGridPaymentType().get(dataOut.getInt("PaymentType_"));
                    UIUrl url1 = new UIUrl(null);
                    url1.setTarget("_blank");
                    url1.setSite("TFrmOurInfo.modifyCorp");
                    url1.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url1.setText(dataOut.getString("ShortName_"));
                    return String.format("%s%s", span == null ? "" : span, url1.toString());
                }));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                // With the "0.##" pattern, 12.50 shows as 12.5 and 3.00 as 3.
                block21.slot0(chunkStyle.getRowNumber("期初", "InitAmount_").formatStyle("0.##"));
                block21.slot1(chunkStyle.getRowNumber("缴费", "InAmount_").formatStyle("0.##"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("消费", "OutAmount_").formatStyle("0.##"));
                // The balance links to detailS with the row's company and bill month, which opens
                // that month's statement.
                block3.slot1(chunkStyle.getRowNumber("余额", "EndAmount_").formatStyle("0.##").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBillS.detailS");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url.putParam("checkoutym", dataOut.getString("CheckOutYM_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // The charge standard links to the company's charge list in TFrmCharges.list.
                block4.slot0(chunkStyle.getRowNumber("收费标准", "Tcoin_").formatStyle("0.##").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCharges.list");
                    url.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url.setTarget("TFrmCharges.list");
                    return url.getUrl();
                }));
                block4.slot1(chunkStyle.getRowString2("下次缴费", "PaymentDate_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // The open date shows only its date part and links to checkDetail, the
                // month-by-month bill list for that company.
                block5.slot0(chunkCommonStyle.getCustomRowString("开账日期", "AppDate_", () -> {
                    UIUrl url1 = new UIUrl(null);
                    url1.setSite("TFrmBillS.checkDetail");
                    url1.putParam("corpNo", dataOut.getString("CorpNo_"));
                    url1.setTarget("TFrmBillS.checkDetail");
                    url1.setText(dataOut.getDatetime("AppDate_").getDate());
                    return url1.toString();
                }));
                // When Free_ is true, a red "免" badge is placed before CharsgeYM_. The PC grid and
                // the other pages print the badge after the year-month instead.
                block5.slot1(chunkCommonStyle.getCustomRowString("标准年月", "CharsgeYM_", () -> {
                    String span = "";
                    if (dataOut.getBoolean("Free_")) {
                        span = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>免</span>";
                    }
                    return String.format("%s%s", span, dataOut.getString("CharsgeYM_"));
                }));

                // The single-slot block gives the advance-payment amount its own line at the end
                // of each card.
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowNumber("垫付", "PadPayment_").formatStyle("0.##"));
            } else {
                // PC 样式
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // The editable checkbox column posts CorpNo_ under checkboxName, the same name
                // used by the phone cards, so backCount handles both layouts. allowCheckedAll adds
                // the header select-all control.
                new BooleanField(grid, "选择", "checkboxName", 3).allowCheckedAll(true).setCustomValue(() -> {
                    return dataOut.getString("CorpNo_");
                }).setReadonly(false);
                new ItField(grid);
                // Same link target as the phone card: the company's month-by-month bill list in
                // checkDetail.
                AbstractField col10 = new DateField(grid, "开账日期", "AppDate_");
                col10.createUrl((record, url) -> {
                    url.setSite("TFrmBillS.checkDetail");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    url.setTarget("TFrmBillS.checkDetail");
                });
                // Prints the payment-type marker, when getGridPaymentType has one for
                // PaymentType_, followed by the name. The whole cell links to the company edit
                // page in a new tab.
                StringField col2 = new StringField(grid, "企业简称", "ShortName_", 10);
                col2.setShortName("").createText((record, html) -> {
                    String span = TypeSet.getGridPaymentType().get(record.getInt("PaymentType_"));
                    if (span != null)
                        html.print(span);

                    html.print(record.getString("ShortName_"));
                }).createUrl((record, url) -> {
                    url.setTarget("_blank");
                    url.setSite("TFrmOurInfo.modifyCorp");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                });

                new DoubleField(grid, "期初", "InitAmount_", 3).setFormat("0.##");
                new DoubleField(grid, "缴费", "InAmount_", 3).setFormat("0.##");
                new DoubleField(grid, "消费", "OutAmount_", 3).setFormat("0.##");
                // The balance links to detailS for that company and bill month, as on phones.
                DoubleField col7 = new DoubleField(grid, "余额", "EndAmount_", 3).setFormat("0.##");
                col7.createUrl((record, url) -> {
                    url.setSite("TFrmBillS.detailS");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    url.putParam("checkoutym", record.getString("CheckOutYM_"));
                });
                new DoubleField(grid, "垫付", "PadPayment_", 3).setFormat("0.##");
                // Prints the charge year-month, then the red "免" badge when Free_ is true.
                AbstractField col11 = new StringField(grid, "标准年月", "CharsgeYM_", 4);
                col11.createText((record, html) -> {
                    html.print(record.getString("CharsgeYM_"));
                    if (record.getBoolean("Free_")) {
                        String span = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>免</span>";
                        html.print(span);
                    }
                });
                // The charge standard links to TFrmCharges.list, opened in a named target.
                DoubleField col8 = new DoubleField(grid, "收费标准", "Tcoin_", 4);
                col8.setFormat("0.##").createUrl((record, url) -> {
                    url.setSite("TFrmCharges.list");
                    url.putParam("corpNo", record.getString("CorpNo_"));
                    url.setTarget("TFrmCharges.list");
                });
                new StringField(grid, "下次缴费", "PaymentDate_", 4);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单查询");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds the five amount columns over the rows of dataOut. Each total is read
            // back by field name for the summary line.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("InitAmount_", "InAmount_", "OutAmount_", "EndAmount_", "PadPayment_").run();
            new StrongItem(new UIComponent(section2)).setName("总期初").setValue(sr.getDouble("InitAmount_"));
            new StrongItem(new UIComponent(section2)).setName("总缴费").setValue(sr.getDouble("InAmount_"));
            new StrongItem(new UIComponent(section2)).setName("总消费").setValue(sr.getDouble("OutAmount_"));
            new StrongItem(new UIComponent(section2)).setName("总余额").setValue(sr.getDouble("EndAmount_"));
            new StrongItem(new UIComponent(section2)).setName("总垫付").setValue(sr.getDouble("PadPayment_"));

            // The export link carries the service id and export key of this query. export() then
            // queues the Excel job with them, so the export matches the filters just applied.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出到文件").setSite("TFrmBillS.export").putParam("service", svr.id()).putParam("exportKey",
                    svr.getExportKey());
            // Shows and clears the message that backCount leaves in this buffer, so it appears
            // only once after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Statement for one company and one bill month. The read-only header comes from serviceBill.
     * The grid merges that month's payments (serviceBillDetailP) and expenses
     * (serviceBillDetailE). A failure in any of the three calls returns the page with that call's
     * message.
     */
    public IPage detailS() throws ParseException {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillS", "账单查询");
        header.setPageTitle("账单明细");
        // 读取缓存数据，载入所有自定义变量
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS.detailS")) {
            UIFooter footer = jspPage.getFooter();
            // The company and month come from the link parameters, kept in this page's buffer.
            // They are used both for the service calls and for the footer links.
            String corpNo = jspPage.getValue(buff, "corpNo");
            String checkoutYM = jspPage.getValue(buff, "checkoutym");

            // Turns the bill month into a date range. For a month such as 202403, fromDate is the
            // parsed start and toMonthEof moves toDate to the end of that month, so both detail
            // services cover the whole month.
            String fromDate = new Datetime(checkoutYM).toString();
            String toDate = new Datetime(checkoutYM).toMonthEof().toString();

            // The top-up button opens TFrmInsteadPay.append for this company with
            // autoPayment=true.
            footer.addButton("充值", String.format("TFrmInsteadPay.append?corpNo=%s&autoPayment=true", corpNo));
            // Opens searchDetail for the same company and month. That page derives its default
            // date range from checkoutym.
            UrlRecord urlDetail = new UrlRecord();
            urlDetail.setSite("TFrmBillS.searchDetail");
            urlDetail.putParam("corpNo", corpNo);
            urlDetail.putParam("checkoutym", checkoutYM);
            urlDetail.setTarget("TFrmBillS.searchDetail");
            footer.addButton("账单历史", urlDetail.getUrl());

            // Sending CorpNo_ and YM_ limits serviceBill to this company's bill for that month.
            // Only the current row of the result is shown.
            ServiceSign svr = AdminServices.TAppCharge.serviceBill
                    .callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo, "YM_", checkoutYM));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The search form is used here only as a read-only display of the bill header bound to
            // the service's current row.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setRecord(svr.dataOut().current());
            new StringField(search, "企业简称", "ShortName_").setReadonly(true);
            new DoubleField(search, "账单年月", "CheckOutYM_").setReadonly(true);
            new DoubleField(search, "期初", "InitAmount_").setReadonly(true);
            new DoubleField(search, "缴费", "InAmount_").setReadonly(true);
            new DoubleField(search, "消费", "OutAmount_").setReadonly(true);
            new DoubleField(search, "余额", "EndAmount_").setReadonly(true);
            new DoubleField(search, "收费标准", "Tcoin_").setReadonly(true);
            new DoubleField(search, "下次缴费", "PaymentDate_").setReadonly(true);
            search.getButtons();
            search.readAll();

            // Payment lines for the month's date range. The keys CorpNo, FromDate and ToDate
            // differ in style from the underscore keys sent to serviceBill.
            DataRow dataIn1 = new DataRow();
            dataIn1.setValue("CorpNo", corpNo);
            dataIn1.setValue("FromDate", fromDate);
            dataIn1.setValue("ToDate", toDate);
            ServiceSign svr1 = AdminServices.TAppCharge.serviceBillDetailP.callRemote(new CenterToken(this),
                    dataIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // Payments and expenses are merged into one new DataSet with shared column names.
            // Payment rows fill PayMoney_ and PayTcoin_; expense rows fill only ExpenseTcoin_.
            // Type_ tells the two kinds apart. All payments are appended before any expense, and
            // the rows are not sorted by date.
            DataSet dataOut = new DataSet();
            while (ds1.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_", ds1.getString("CorpNo_"));
                dataOut.setValue("ShortName_", ds1.getString("ShortName_"));
                // Only the date part of PayDate_ is kept, so the column named "账单年月" actually
                // shows a full date.
                dataOut.setValue("Date_", ds1.getDatetime("PayDate_").getDate());
                dataOut.setValue("Project_", ds1.getString("PayProject_"));
                dataOut.setValue("PayMoney_", ds1.getString("PayMoney_"));
                dataOut.setValue("PayTcoin_", ds1.getString("PayTcoin_"));
                dataOut.setValue("Remark_", ds1.getString("Remark_"));
                dataOut.setValue("Type_", "缴费");
            }
            DataRow dataIn2 = new DataRow();
            dataIn2.setValue("CorpNo", corpNo);
            dataIn2.setValue("FromDate", fromDate);
            dataIn2.setValue("ToDate", toDate);
            ServiceSign svr2 = AdminServices.TAppCharge.serviceBillDetailE.callRemote(new CenterToken(this),
                    dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // Expense rows are appended after the payment rows in the same DataSet. Their project
            // comes from ExpenseProject_.
            DataSet ds2 = svr2.dataOut();
            while (ds2.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_", ds2.getString("CorpNo_"));
                dataOut.setValue("ShortName_", ds2.getString("ShortName_"));
                dataOut.setValue("Date_", ds2.getDatetime("ExpenseDate_").getDate());
                dataOut.setValue("Project_", ds2.getString("ExpenseProject_"));
                dataOut.setValue("ExpenseTcoin_", ds2.getString("ExpenseTcoin_"));
                dataOut.setValue("Remark_", ds2.getString("Remark_"));
                dataOut.setValue("Type_", "消费");
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "明细类型", "Type_", 4);
            StringField col2 = new StringField(grid, "账单年月", "Date_", 4);

            // Project_ is shown as the label at that position in TypeSet.getExpenseProject's
            // values. The list is the same for payment and expense rows, even though payment rows
            // take their number from PayProject_.
            RadioField col3 = new RadioField(grid, "项目", "Project_", 4);
            col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));
            col3.createUrl((record, url) -> {
                // Only rows whose project number is 4 get a link. It opens getOrderMenu for the
                // row's company and the year-month of its date; all other projects render as plain
                // text.
                if (record.getInt("Project_") == 4) {
                    url.setTarget("TFrmBillS.getOrderMenu");
                    url.setSite("TFrmBillS.getOrderMenu");
                    url.putParam("ym", record.getDatetime("Date_").getYearMonth());
                    url.putParam("corpNo", record.getString("CorpNo_"));
                }
            });

            DoubleField col4 = new DoubleField(grid, "充值(藤币)", "PayTcoin_", 4);
            DoubleField col5 = new DoubleField(grid, "消费(藤币)", "ExpenseTcoin_", 4);
            DoubleField col6 = new DoubleField(grid, "金额(RMB)", "PayMoney_", 4);
            StringField col7 = new StringField(grid, "备注", "Remark_", 4);

            // On phones the columns are grouped into four lines per row, with the row number and
            // date first. PC keeps the default one-column-per-field grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // 设置 Toolbar 版块
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单明细");
        }
        return jspPage;
    }

    /**
     * Bill history for one company over a date range the user can edit. It merges payments and
     * expenses like detailS, but adds totals per kind and per expense project. It does not copy
     * Remark_.
     */
    public IPage searchDetail() throws ParseException, WorkingException, ServiceExecuteException {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillS", "账单查询");
        header.addLeftMenu("TFrmBillS.checkDetail", "账单明细");
        header.setPageTitle("账单历史");
        // 读取缓存数据，载入所有自定义变量
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBillS.searchDetail");
        try {
            // The company short name comes from the cached OurInfoList. It is written to both the
            // buffer and the form's current row, so the read-only field shows it.
            String corpNo = jspPage.getValue(buff, "corpNo");
            buff.setValue("ShortName_", OurInfoList.getShortName(corpNo));

            // checkoutym is read straight from the request, not from the buffer. The month
            // defaults below therefore apply only when the link carries it, as the links from
            // detailS and checkDetail do. A plain search submit leaves the dates to readAll.
            String checkoutYM = getRequest().getParameter("checkoutym");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBillS.searchDetail");
            AbstractField fdShortName = new StringField(search, "企业简称", "ShortName_").setReadonly(true);
            search.current().setValue(fdShortName.getField(), OurInfoList.getShortName(corpNo));
            // Dates must be typed as yyyy-MM-dd; the pattern enforces four, two and two digits.
            DateField fdDateFrom = new DateField(search, "日期起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // A month such as 202403 fills the range from its parsed start to toMonthEof, the
            // month's end.
            if (checkoutYM != null)
                search.current().setValue(fdDateFrom.getField(), new Datetime(checkoutYM).toString());
            DateField fdDateTo = new DateField(search, "日期截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            if (checkoutYM != null)
                search.current().setValue(fdDateTo.getField(), new Datetime(checkoutYM).toMonthEof().toString());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Both detail services get the dates as the fields return them after readAll, so the
            // user's edits override the month defaults.
            DataRow dataIn1 = new DataRow();
            dataIn1.setValue("CorpNo", corpNo);
            dataIn1.setValue("FromDate", fdDateFrom.getDate());
            dataIn1.setValue("ToDate", fdDateTo.getDate());
            ServiceSign svr1 = AdminServices.TAppCharge.serviceBillDetailP.callRemote(new CenterToken(this), dataIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            DataSet dataOut = new DataSet();
            while (ds1.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_", ds1.getString("CorpNo_"));
                dataOut.setValue("ShortName_", ds1.getString("ShortName_"));
                dataOut.setValue("Date_", ds1.getDatetime("PayDate_").getDate());
                dataOut.setValue("Project_", ds1.getString("PayProject_"));
                dataOut.setValue("PayMoney_", ds1.getString("PayMoney_"));
                dataOut.setValue("PayTcoin_", ds1.getString("PayTcoin_"));
                dataOut.setValue("Type_", "缴费");
            }
            DataRow dataIn2 = new DataRow();
            dataIn2.setValue("CorpNo", corpNo);
            dataIn2.setValue("FromDate", fdDateFrom.getDate());
            dataIn2.setValue("ToDate", fdDateTo.getDate());
            ServiceSign svr2 = AdminServices.TAppCharge.serviceBillDetailE.callRemote(new CenterToken(this), dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet ds2 = svr2.dataOut();
            while (ds2.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_", ds2.getString("CorpNo_"));
                dataOut.setValue("ShortName_", ds2.getString("ShortName_"));
                dataOut.setValue("Date_", ds2.getDatetime("ExpenseDate_").getDate());
                dataOut.setValue("Project_", ds2.getString("ExpenseProject_"));
                dataOut.setValue("ExpenseTcoin_", ds2.getString("ExpenseTcoin_"));
                dataOut.setValue("Type_", "消费");
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "明细类型", "Type_", 4);
            StringField col2 = new StringField(grid, "账单年月", "Date_", 4);

            RadioField col3 = new RadioField(grid, "项目", "Project_", 4);
            col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));
            col3.createUrl((record, url) -> {
                if (record.getInt("Project_") == 4) {
                    url.setTarget("TFrmBillS.getOrderMenu");
                    url.setSite("TFrmBillS.getOrderMenu");
                    url.putParam("ym", record.getDatetime("Date_").getYearMonth());
                    url.putParam("corpNo", record.getString("CorpNo_"));
                }
            });

            DoubleField col4 = new DoubleField(grid, "充值(藤币)", "PayTcoin_", 4);
            DoubleField col5 = new DoubleField(grid, "消费(藤币)", "ExpenseTcoin_", 4);
            DoubleField col6 = new DoubleField(grid, "金额(RMB)", "PayMoney_", 4);
            // The phone layout puts the RMB amount alone on the last line, because this page has
            // no remark column.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // 基礎總計
            double totalPayTcoin = 0;
            double totalExpenseTcoin = 0;
            double totalPayMoney = 0;
            // 明細總計
            DataRow head = dataOut.head();
            // The appends above leave the cursor on the last row, so it is moved back before the
            // fetch loop adds up the totals.
            dataOut.first();
            while (dataOut.fetch()) {
                totalPayTcoin += dataOut.getDouble("PayTcoin_");
                totalExpenseTcoin += dataOut.getDouble("ExpenseTcoin_");
                totalPayMoney += dataOut.getDouble("PayMoney_");

                // The key is built from Project_ for every row, payment rows included. This page
                // sets ExpenseTcoin_ only on expense rows.
                String field7 = String.format("Project%d_", dataOut.getInt("Project_"));
                head.setValue(field7, head.getDouble(field7) + dataOut.getDouble("ExpenseTcoin_"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单历史");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总充值").setValue(totalPayTcoin);
            new StrongItem(new UIComponent(section2)).setName("总消费").setValue(totalExpenseTcoin);
            new StrongItem(new UIComponent(section2)).setName("总金额").setValue(totalPayMoney);
            // 消費分類總計
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("消费分类合计");
            // Only projects 0 to 3 are listed, and each only when its total is above zero. Totals
            // for other numbers, such as 4, are still collected in head but get no line here.
            if (head.getDouble("Project0_") > 0)
                new StrongItem(new UIComponent(section3)).setName("平台使用费").setValue(head.getDouble("Project0_"));
            if (head.getDouble("Project1_") > 0)
                new StrongItem(new UIComponent(section3)).setName("客制报表费").setValue(head.getDouble("Project1_"));
            if (head.getDouble("Project2_") > 0)
                new StrongItem(new UIComponent(section3)).setName("短信费").setValue(head.getDouble("Project2_"));
            if (head.getDouble("Project3_") > 0)
                new StrongItem(new UIComponent(section3)).setName("其它").setValue(head.getDouble("Project3_"));
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * One company's bills month by month. serviceBill is called with CorpNo_ alone, the company
     * header comes from the current row, and each month row links to its statement and its
     * history. The footer offers recalculation through batchMakeCharge.
     */
    public IPage checkDetail() {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillS", "账单查询");
        header.setPageTitle("账单明细");
        UIFooter footer = jspPage.getFooter();
        // 读取缓存数据，载入所有自定义变量
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS.checkDetail")) {
            // 復原位置
            jspPage.addScriptCode(html -> {
                html.print("trPosition();");
            });
            // The company code comes from the request or, after the redirect from batchMakeCharge,
            // which carries no parameters, from this page's buffer.
            String corpNo = jspPage.getValue(buff, "corpNo");
            UIFormHorizontal search = jspPage.createSearch(buff);

            new StringField(search, "开账日期", "AppDate_").setReadonly(true);
            // The payment type is shown as the read-only label of the matching PaymentTypeEnum
            // constant.
            RadioField paymentType = new RadioField(search, "付费类型", "PaymentType_", 4);
            paymentType.add(OurInfoEntity.PaymentTypeEnum.values()).setReadonly(true);

            new StringField(search, "企业编码", "CorpNo_").setReadonly(true);
            new StringField(search, "企业简称", "ShortName_").setReadonly(true);
            new StringField(search, "代交编码", "PayCorpNo_").setReadonly(true);
            new StringField(search, "代交简称", "PayShortName_").setReadonly(true);
            new StringField(search, "内部备注", "InnerRemark_").setReadonly(true);
            new StringField(search, "垫付金额", "PadPayment_").setReadonly(true);
            search.getButtons();

            // The recalculation link passes corpNo as a query parameter, which batchMakeCharge
            // reads directly from the request.
            footer.addButton("回算账单", String.format("TFrmBillS.batchMakeCharge?corpNo=%s", corpNo));
            ServiceSign svr = AdminServices.TAppCharge.serviceBill.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The header fields are bound to the dataset's current row, and readAll fills them
            // from it.
            search.setRecord(dataOut.current());
            search.readAll();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "账单年月", "CheckOutYM_", 4);

            DoubleField col4 = new DoubleField(grid, "期初", "InitAmount_", 4);
            col4.setFormat("0.##");
            DoubleField col5 = new DoubleField(grid, "缴费", "InAmount_", 4);
            col5.setFormat("0.##");
            DoubleField col6 = new DoubleField(grid, "消费", "OutAmount_", 4);
            col6.setFormat("0.##");
            DoubleField col7 = new DoubleField(grid, "余额", "EndAmount_", 4);
            // The balance links to detailS for the company and that row's bill month.
            col7.setFormat("0.##").createUrl((record, url) -> {
                url.setSite("TFrmBillS.detailS");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.putParam("checkoutym", record.getString("CheckOutYM_"));
            });

            AbstractField col11 = new StringField(grid, "标准年月", "CharsgeYM_", 4);
            col11.createText((record, html) -> {
                html.print(record.getString("CharsgeYM_"));
                if (record.getBoolean("Free_")) {
                    String span = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>免</span>";
                    html.print(span);
                }
            });
            DoubleField col8 = new DoubleField(grid, "收费标准", "Tcoin_", 4);
            col8.setFormat("0.##").createUrl((record, url) -> {
                url.setSite("TFrmCharges.list");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.setTarget("TFrmCharges.list");
            });
            StringField col9 = new StringField(grid, "下次缴费", "PaymentDate_", 4);
            // The operation column shows "明细" on every row. It links to searchDetail with
            // checkoutym, so the history opens already limited to that month.
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setField("opera");
            opera.setShortName("");
            opera.setValue("明细");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBillS.searchDetail");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.putParam("checkoutym", record.getString("CheckOutYM_"));
                url.setTarget("TFrmBillS.searchDetail");
            });
            // Phone layout: five lines per row, with the row number, month and detail link
            // together on the first line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }
            jspPage.add("grid", grid);
            // Adds up the four amount columns over the rows visited by fetch from the cursor's
            // current position. The values are shown in the toolbar's totals line.
            double totalInitAmount = 0;
            double totalInAmount = 0;
            double totalOutAmount = 0;
            double totalEndAmount = 0;
            while (dataOut.fetch()) {
                totalInitAmount += dataOut.getDouble("InitAmount_");
                totalInAmount += dataOut.getDouble("InAmount_");
                totalOutAmount += dataOut.getDouble("OutAmount_");
                totalEndAmount += dataOut.getDouble("EndAmount_");
            }

            // 设置 Toolbar 版块
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单明细");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总期初").setValue(totalInitAmount);
            new StrongItem(new UIComponent(section2)).setName("总缴费").setValue(totalInAmount);
            new StrongItem(new UIComponent(section2)).setName("总消费").setValue(totalOutAmount);
            new StrongItem(new UIComponent(section2)).setName("总余额").setValue(totalEndAmount);

            // 修改企業信息
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Toolbar link to the edit page for the company shown.
            section3.addUrl().setName("修改企业信息").setSite("TFrmOurInfo.modifyCorp").putParam("corpNo", corpNo);
            // Shows, then clears, the message batchMakeCharge stored in this page's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Starts a recalculation for one company taken from the corpNo request parameter. It stores a
     * notice in checkDetail's buffer and redirects there. The charge runs asynchronously, so the
     * page reloads before it finishes.
     */
    public IPage batchMakeCharge()
            throws DataValidateException, ParseException, WorkingException, ServiceExecuteException {
        String corpNo = getRequest().getParameter("corpNo");
        AsyncCallCharge app = new AsyncCallCharge(this);
        app.callCharge(corpNo);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS.checkDetail")) {
            // Uses the "TFrmBillS.checkDetail" buffer key so the checkDetail page that the
            // redirect opens picks up the message.
            buff.setValue("msg", "回算申请正在执行中，回算完成后系统会自动发送消息给您，谢谢！");
        }
        // The redirect URL carries no corpNo, so checkDetail falls back on the company code it
        // stored in its own buffer.
        return new RedirectPage(this, "TFrmBillS.checkDetail");
    }

    /**
     * Queues an Excel export of the bill list. The head value original is Original.CSP's ordinal.
     * The two names identify the source form and this export entry, and they pair with the service
     * and exportKey parameters put on the export link in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmBillS", "TFrmBillS.export");
    }

    /**
     * 应用商店订购明细
     */
    public IPage getOrderMenu() {
        // Shows the app-store menus a company ordered in one month. It is reached from the
        // project-4 links in detailS and searchDetail, which supply ym and corpNo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS.getOrderMenu")) {
            // 復原位置
            jspPage.addScriptCode(html -> html.print("trPosition();"));
            // ym is a year-month as produced by getYearMonth in the linking pages, and it is sent
            // to the service as YM_.
            String ym = jspPage.getValue(buff, "ym");
            String corpNo = jspPage.getValue(buff, "corpNo");
            header.addLeftMenu("TFrmBillS", "账单查询");
            header.addLeftMenu("TFrmBillS.detailS", "账单明细");
            // The history breadcrumb passes only corpNo. Without checkoutym, searchDetail opens
            // with the dates held in its buffer.
            header.addLeftMenu("TFrmBillS.searchDetail?corpNo=" + corpNo, "账单历史");
            header.setPageTitle("应用商店订购明细");

            // getOrderMenu returns one row per ordered menu, with name, price and order date.
            ServiceSign svr = AdminServices.TAppCharge.getOrderMenu.callRemote(new CenterToken(this),
                    DataRow.of("YM_", ym, "CorpNo_", corpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "菜单名称", "MenuName_", 10).setShortName("");
            AbstractField col2 = new DoubleField(grid, "菜单价格", "MenuPrice_", 4);
            AbstractField col3 = new DateField(grid, "订购日期", "OrderDate_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            // 设置 Toolbar 版块
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("应用商店订购明细");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The single total is the sum of MenuPrice_ over all returned rows.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("MenuPrice_").run();
            new StrongItem(new UIComponent(section2)).setName("菜单价格").setValue(sr.getDouble("MenuPrice_"));

            // Returning inside try-with-resources closes the buffer before the page is handed
            // back.
            return jspPage;
        }
    }

    /**
     * 催缴界面
     *
     * @return 催缴界面
     */
    public IPage urgePayment() {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        // Receivables report for a chosen year-month. The whole search row is sent to the
        // urgePayment service. Results are listed with company links, amounts and the amount due
        // next month, plus totals and an export link handled by exportCoin.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillS", "账单查询");
        header.setPageTitle("藤币应收统计");
        // 读取缓存数据，载入所有自定义变量
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS.urgePayment")) {
            // 设置搜索条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBillS.urgePayment");
            // The month is picked through the year-month dialog and defaults to the current one.
            // readAll below can replace that default with the submitted or buffered value.
            StringField fdPaymentDate = new StringField(search, "统计年月", "PaymentDate_");
            fdPaymentDate.setDialog(DialogConfig.showYMDialog());
            fdPaymentDate.setPlaceholder("统计年月");
            search.current().setValue(fdPaymentDate.getField(), new FastDate().getYearMonth());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 执行搜索操作
            ServiceSign svr = AdminServices.TAppCharge.urgePayment.callRemote(new CenterToken(this),
                    search.current());
            // The service was handed the form's entire current row, so any field added to this
            // form is sent to it as well. On failure, only the message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 显示成行网格对象
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            // The open date links to the company's month-by-month bill list, as in the main list.
            AbstractField col10 = new DateField(grid, "开账日期", "AppDate_");
            col10.createUrl((record, url) -> {
                url.setSite("TFrmBillS.checkDetail");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.setTarget("TFrmBillS.checkDetail");
            });
            // The payment-type marker is printed before the short name, which links to the company
            // edit page in a new tab.
            StringField col2 = new StringField(grid, "企业简称", "ShortName_", 10);
            col2.createText((record, html) -> {
                String span = TypeSet.getGridPaymentType().get(record.getInt("PaymentType_"));
                if (span != null)
                    html.print(span);

                html.print(record.getString("ShortName_"));
            }).createUrl((record, url) -> {
                url.setTarget("_blank");
                url.setSite("TFrmOurInfo.modifyCorp");
                url.putParam("corpNo", record.getString("CorpNo_"));
            });
            // TotalTcoin_ is the per-row total from the service. This page sums it again in the
            // toolbar.
            DoubleField col9 = new DoubleField(grid, "合计金额", "TotalTcoin_", 4);
            col9.setFormat("0.##");
            DoubleField col4 = new DoubleField(grid, "期初", "InitAmount_", 3);
            col4.setFormat("0.##");
            DoubleField col5 = new DoubleField(grid, "缴费", "InAmount_", 3);
            col5.setFormat("0.##");
            DoubleField col6 = new DoubleField(grid, "消费", "OutAmount_", 3);
            col6.setFormat("0.##");
            DoubleField col7 = new DoubleField(grid, "余额", "EndAmount_", 3);
            // The balance links to that month's statement in detailS.
            col7.setFormat("0.##").createUrl((record, url) -> {
                url.setSite("TFrmBillS.detailS");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.putParam("checkoutym", record.getString("CheckOutYM_"));
            });
            DoubleField col12 = new DoubleField(grid, "垫付", "PadPayment_", 3);
            col12.setFormat("0.##");
            // Unlike the other pages, the link to TFrmCharges.list sits on the charge year-month
            // here, and the Tcoin_ column below has no link.
            AbstractField col11 = new StringField(grid, "标准年月", "CharsgeYM_", 4);
            col11.createText((record, html) -> {
                html.print(record.getString("CharsgeYM_"));
                if (record.getBoolean("Free_")) {
                    String span = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>免</span>";
                    html.print(span);
                }
            }).createUrl((record, url) -> {
                url.setSite("TFrmCharges.list");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.setTarget("TFrmCharges.list");
            });
            // Tcoin_ is labelled as next month's receivable on this page, whereas the other pages
            // label the same field as the charge standard.
            DoubleField col8 = new DoubleField(grid, "下月应收", "Tcoin_", 4);
            col8.setFormat("0.##");
            // Phone layout: six lines per row, with the advance-payment amount alone on the last
            // line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("藤币应收统计");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Totals cover only TotalTcoin_ and PadPayment_, summed over every returned row.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TotalTcoin_", "PadPayment_").run();
            new StrongItem(new UIComponent(section2)).setName("合计金额").setValue(sum.getDouble("TotalTcoin_"));
            new StrongItem(new UIComponent(section2)).setName("垫付金额").setValue(sum.getDouble("PadPayment_"));

            // Export link for this report. It carries the service id and export key consumed by
            // exportCoin.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出到文件");
            url1.setSite("TFrmBillS.exportCoin");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            // Shows and clears any message stored in this page's buffer, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the receivables export. The source form name is TFrmBillS.urgePayment, which ties it
     * to the query behind the link built there.
     */
    public IPage exportCoin() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmBillS.urgePayment", "TFrmBillS.exportCoin");
    }

    /**
     * Recalculates every company checked in form2 of the main list. An empty selection only stores
     * a warning. Both paths redirect to page 1 of the list, where execute shows the stored
     * message.
     */
    public IPage backCount() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Collects the CorpNo_ values of the checked boxes from both the phone cards and the PC
        // grid. When nothing is checked, getParameterValues returns null.
        String[] corpNos = getRequest().getParameterValues("checkboxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBillS")) {
            // Both a null array and an empty array are treated as "nothing selected", and no
            // charge call is made.
            if (corpNos == null || corpNos.length == 0) {
                buff.setValue("msg", "您未选中需回算的账单，请选中后再执行回算！");
                return new RedirectPage(this, "TFrmBillS?pageno=1");
            }

            AsyncCallCharge app = new AsyncCallCharge(this);
            // One asynchronous charge call is made for each submitted value, in request order. A
            // repeated code is called again.
            for (String corpNo : corpNos) {
                app.callCharge(corpNo);
            }
            // The notice goes into the "TFrmBillS" buffer that execute reads, shows once, then
            // clears.
            buff.setValue("msg", "回算申请正在执行中，回算完成后系统会自动发送消息给您，谢谢！");
        }
        return new RedirectPage(this, "TFrmBillS?pageno=1");
    }

    /**
     * Passes the requested function id to the base form's callDefault, which dispatches it to the
     * page method it names.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
