/*
 * Back-office pages for registering platform charge standards per account set (帐套). They cover a
 * filtered account list, a per-account list of standards with add, modify and delete, automatic
 * generation of three yearly standards, payment history, remark updates and two reports. Each page
 * builds its UI, reads filter or form values and sends them in a DataRow to a remote TAppCharge
 * service through a CenterToken. The returned DataSet is rendered as phone cards or a desktop
 * grid. Per-user state lives in MemoryBuffer entries keyed by form name; in "TFrmCharges.list",
 * autoCharges and delete leave a one-shot "msg" before redirecting, and list shows it once.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring component in prototype scope, so each lookup from the container yields a new form
 * instance. Its public IPage methods are reached by URLs such as "TFrmCharges.list", and the whole
 * form requires the "service.book.manage" permission.
 */
@LastModified(name = "张三", date = "2024-04-10")
@Webform(module = "McPlatformRental", name = "收费标准登记", group = MenuGroupEnum.基本设置)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class TFrmCharges extends CustomForm {

    /**
     * Main page. A search form keeps its values per user in the "TFrmCharges" buffer. Those
     * values, plus charge=true, go to TAppCharge.Standard, and the rows are shown as phone cards
     * or a desktop grid, each linking to that account's standard list. The buffer is closed in the
     * finally block on every path, including the early return after a failed call.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("收费标准登记");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 帮助文档
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("收费标准登记");
        }

        // 默认参数、下次打开则使用默认值
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges");
        try {
            jspPage.addScriptFile("js/pur/TFrmCharges.js");
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            // The form posts back to this same page, so submitting a search re-runs execute with
            // the new values.
            search.action(getClass().getSimpleName());
            search.dataRow(new DataRow());
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // On phones the optional filters start hidden and the phone template is used. On other
            // clients they become user-selectable, and the "_pc" template id replaces the one set
            // just before.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // LinkedHashMap keeps the "" entry first, ahead of the TypeSet statuses, in insertion
            // order; an empty value means no status filter.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            statusMap.putAll(TypeSet.getCorpNoStatus());
            search.addBlock(style.getString("使用状态", "Status_").toMap(statusMap)).display(display);
            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<>();
            OurInfoEntity.PaymentTypeEnum[] ptes = OurInfoEntity.PaymentTypeEnum.values();
            paymentTypeMap.put("", "所有类型");
            // Keys are the enum ordinal as text and labels are the constant names, so the first
            // constant is sent as "0" and the second as "1". Reordering the enum changes the
            // values the service receives.
            for (OurInfoEntity.PaymentTypeEnum item : ptes) {
                paymentTypeMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString("付费类型", "PaymentType_").toMap(paymentTypeMap)).display(display);
            search.addBlock(style.getDateRange("建档时间", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).fixed(search);
            // Defaults are the first and last day of the current month. They are written before
            // loadConfig and readAll run, so those calls start from them.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());
            search.addBlock(style.getBoolean("仅显示未登记收费标准的帐套", "showCharges")).display(display);
            // Setting false explicitly makes the row carry the "showCharges" key even on a first
            // visit with nothing submitted.
            search.dataRow().setValue("showCharges", false);
            // 载入与读出参数
            search.loadConfig(this);
            // readAll runs after every block and default is in place, so it covers all the fields
            // added above.
            search.readAll(getRequest(), "submit", "search");
            {
                DataRow headIn = new DataRow();
                // charge is set before copyValues, so a same-named field in the search row would
                // be copied over it; the search form adds no such field.
                headIn.setValue("charge", true);
                headIn.copyValues(search.dataRow());
                ServiceSign svr = AdminServices.TAppCharge.Standard.callRemote(new CenterToken(this), headIn);
                // On failure the page returns with only the service message, and the report links
                // below are never added to the toolbar.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                {
                    UISheetUrl section = new UISheetUrl(toolbar);
                    UrlRecord url = section.addUrl();
                    url.setName("帐套状态报表");
                    url.setSite("TFrmCharges.ourInfoStatus");
                    UrlRecord url2 = section.addUrl();
                    url2.setName("收费标准统计");
                    url2.setSite("TFrmCharges.infeedCharges");
                }
                // Phone branch: one card per row, built from blocks whose slots pull fields from
                // dataOut. The grid branch shows the same fields plus a read-only remark column.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The URL supplier reads dataOut when it is invoked, not when the block is
                        // built, so it uses whichever row is current at that moment. It opens
                        // TFrmOurInfo in a new tab, searched by the account code.
                        block.slot1(chunkStyle.getString2("企业简称", "ShortName_").hideTitle(true).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setTarget("_blank");
                            url.setSite("TFrmOurInfo");
                            url.putParam("searchText", dataOut.getString("CorpNo_"));
                            return url.getUrl();
                        }));
                        // The operation slot links to this account's standard list (list), passing
                        // the row's CorpNo_ as corpNo.
                        block.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmCharges.list");
                            url.putParam("corpNo", dataOut.getString("CorpNo_"));
                            return url.getUrl();
                        }).text("收费标准"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString2("账套", "CorpNo_"));
                        // AppDate_ is reduced to its date part through a custom row, so no time of
                        // day is shown.
                        block.slot1(chunkCommonStyle.getCustomRowString("建档时间", "AppDate_", () -> dataOut.getDatetime("AppDate_").getDate()));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        // toMap turns the stored status code into its TypeSet label.
                        block.slot0(chunkStyle.getRowString2("使用状态", "Status_").toMap(TypeSet.getCorpNoStatus()));
                        block.slot1(chunkStyle.getRowString2("收费标准年月", "StartYM_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowNumber("应缴标准", "PayStandard_"));
                        block.slot1(chunkStyle.getRowNumber("应扣积分", "Tcoin_"));
                    }
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        // Links the latest platform fee number to the detail page of the BY
                        // document type, opened in a new tab.
                        block.slot0(chunkStyle.getRowString2("最近平台费用", "tb_no_").url("_blank", () -> new UrlRecord().setSite(TBType.BY.detailUrl()).putParam("tbNo", dataOut.getString("tb_no_")).getUrl()));
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    {
                        new ItField(grid);
                        new StringField(grid, "账套", "CorpNo_", 3);
                        StringField col = new StringField(grid, "企业简称", "ShortName_", 10);
                        col.setShortName("");
                        col.createUrl((record, url) -> {
                            url.setTarget("_blank");
                            url.setSite("TFrmOurInfo");
                            url.putParam("searchText", record.getString("CorpNo_"));
                        });
                        new DateField(grid, "建档时间", "AppDate_");
                        // Only the map's labels are added, in its iteration order; the status keys
                        // themselves are not passed to the column.
                        RadioField col4 = new RadioField(grid, "使用状态", "Status_", 4);
                        Map<String, String> items = TypeSet.getCorpNoStatus();
                        for (String key : items.keySet()) {
                            col4.add(items.get(key));
                        }
                        col4.setAlign("center");
                        new StringField(grid, "收费标准年月", "StartYM_", 4).setAlign("center");
                        new DoubleField(grid, "应缴标准", "PayStandard_", 4);
                        new DoubleField(grid, "应扣积分", "Tcoin_", 4);
                        StringField col8 = new StringField(grid, "最近平台费用", "tb_no_", 5);
                        col8.createUrl((record, url) -> {
                            url.setTarget("_blank");
                            url.setSite(TBType.BY.detailUrl());
                            url.putParam("tbNo", record.getString("tb_no_"));
                        }).setAlign("center");
                        new StringField(grid, "备注", "Remark_", 6).setReadonly(true);
                        OperaField opera = new OperaField(grid);
                        opera.setValue("收费标准");
                        opera.setShortName("");
                        // Per-row link to list, keyed by the row's CorpNo_, which list resolves
                        // through getValue.
                        opera.createUrl((record, url) -> {
                            url.setSite("TFrmCharges.list");
                            url.putParam("corpNo", record.getString("CorpNo_"));
                        });
                    }
                }
            }
            return jspPage;
        } finally {
            // Closing here runs whether the try block ends by return or by exception.
            buff.close();
        }
    }

    /**
     * Payment history for one account. The CorpNo_ request parameter goes straight to
     * TAppCharge.payDetail, and the rows fill a grid. On phones the fields are regrouped into six
     * lines; on other clients no lines are added and the columns are used as created.
     */
    public IPage payDetail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu("TFrmCharges", "收费标准登记");
        head.setPageTitle("缴费记录");
        String corpNo = getRequest().getParameter("CorpNo_");
        {
            ServiceSign svr = AdminServices.TAppCharge.payDetail.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            // A successful call with no rows still renders an empty grid.
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new DateField(grid, "缴费日期", "PayDate_");
            AbstractField col12 = new StringField(grid, "公司别", "CorpNo_", 3);
            AbstractField col2 = new StringField(grid, "公司简称", "ShortName_", 8).setShortName("");
            RadioField col3 = new RadioField(grid, "缴费方式", "PayType_", 6);
            // Pay type labels are the values of TypeSet.getPayType() in its iteration order,
            // turned into an array.
            col3.add(TypeSet.getPayType().values().toArray(new String[0]));
            // "0.##" drops trailing zeros, so 1100.0 shows as "1100" and 12.50 as "12.5".
            AbstractField col4 = new DoubleField(grid, "金额", "PayMoney_", 2).setFormat("0.##");
            AbstractField col10 = new DoubleField(grid, "积分", "PayTcoin_", 2).setFormat("0.##");
            RadioField col6 = new RadioField(grid, "状态", "Status_", 4);
            // Three status labels in a fixed order; the second and third are prefixed with an
            // ImageConfig icon.
            col6.add("待审核", String.format("<img src='%s'> 已生效", ImageConfig.SURE_STATUS()), String.format("<img src='%s'> 已作废", ImageConfig.CANCLE_STATUS()));
            AbstractField col9 = new StringField(grid, "登记人员", "AppName_", 4);
            AbstractField col7 = new StringField(grid, "审核人员", "UpdateName_", 4);
            AbstractField col8 = new StringField(grid, "审核时间", "UpdateDate_", 6);

            if (this.getClient().isPhone()) {
                // Phone layout: sequence number with company name first, then one or two fields
                // per table line.
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col12).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col10).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col1, col8).setTable(true);
            }
        }
        return page;
    }

    /**
     * Endpoint with no page. It takes CorpNo_ and Remark_ from the request and calls
     * TAppCharge.updataRemark. It then prints a ResultMessage straight to the response writer:
     * result false with the service message, or true with a fixed success text. IOException comes
     * from getWriter.
     */
    public void updataRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String corpNo = getRequest().getParameter("CorpNo_");
        String remark = getRequest().getParameter("Remark_");
        ServiceSign svr = AdminServices.TAppCharge.updataRemark.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo, "Remark_", remark));
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Lists the charge standards of one account. The first buffer block resolves corpNo through
     * getValue and stores CorpNo_ and its short name under "TFrmCharges.list". The second block
     * reopens the same key, so the search form bound to that buffer shows the read-only name and
     * carries the hidden code. TAppCharge.Standard2 returns the standards, and an empty result
     * adds a link to autoCharges.
     */
    public IPage list() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCharges", "收费标准登记");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 帮助文档
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("收费标准明细");
        }
        // 系统公司别
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.list")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            buff.setValue("CorpNo_", corpNo);
            // The short name comes from the OurInfoList cache, not from a service call.
            buff.setValue("CorpName_", OurInfoList.getShortName(corpNo));
        }
        // 默认参数、下次打开则使用默认值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.list")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            header.setPageTitle("收费标准明细");
            UISheetUrl section = new UISheetUrl(toolbar);
            // Toolbar links: the 代缴 detail list for the same account, and the bill query page.
            section.addUrl().setName("代缴明细").setSite("TFrmInsteadPay.list").putParam("corpNo", corpNo);
            section.addUrl().setName("账单查询").setSite("TFrmBillS");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("TFrmCharges.list");
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId("TFrmCharges_list_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("帐套简称", "CorpName_").readonly(true)));
            search.addBlock(style.getHiddenField("帐套", "CorpNo_"));
            // Start month is chosen through the year-month dialog and is sent as StartYM_ with the
            // rest of the search row.
            search.addBlock(style.getString("起始年月", "StartYM_").dialog(DialogConfig.showYMDialog()));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            {
                // The whole search row, including the hidden CorpNo_, is the service input.
                ServiceSign svr = AdminServices.TAppCharge.Standard2.callRemote(new CenterToken(this), search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 若当前帐套并未登记收费标准，显示[自动生成收费标准]
                if (dataOut.size() == 0) {
                    section.addUrl().setName("自动生成收费标准").setSite("TFrmCharges.autoCharges").putParam("corpNo", corpNo);
                }
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getRowString2("起始年月", "StartYM_"));
                        // Card link to modify with the row's CorpNo_ and UID_, the pair modify
                        // uses to reload the standard.
                        block.slot2(chunkStyle.getOpera(() -> new UrlRecord().setSite("TFrmCharges.modify").putParam("corpNo", dataOut.getString("CorpNo_")).putParam("uid", dataOut.getString("UID_")).getUrl()));
                    }
                    {
                        VuiBlock2201 block = new VuiBlock2201(chunk);
                        // "0.##" prints 800.0 as "800" and 12.50 as "12.5".
                        block.slot0(chunkStyle.getNumber("应缴标准", "PayStandard_").formatStyle("0.##"));
                        block.slot1(chunkStyle.getNumber("应扣积分", "Tcoin_").formatStyle("0.##"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowBoolean("免除", "Free_"));
                    }
                    {
                        VuiBlock1101 block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                    }
                } else {
                    // Desktop grid with the same fields; the "内容" operation column links to modify
                    // exactly as the card does.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    {
                        new ItField(grid);
                        StringField col = new StringField(grid, "起始年月", "StartYM_", 4);
                        col.setShortName("");
                        new DoubleField(grid, "应缴标准", "PayStandard_", 4);
                        new DoubleField(grid, "应扣积分", "Tcoin_", 4);
                        new StringField(grid, "备注", "Remark_", 10);
                        new BooleanField(grid, "免除", "Free_", 3);
                        OperaField opera = new OperaField(grid);
                        opera.setShortName("");
                        opera.setValue("内容").createUrl((record, url) -> url.setSite("TFrmCharges.modify").putParam("corpNo", record.getString("CorpNo_")).putParam("uid", record.getString("UID_")));
                    }
                }
                {
                    UIFooter footer = jspPage.getFooter();
                    // The add button passes the resolved corpNo; append reads it through getValue
                    // on its own "TFrmCharges.append" buffer.
                    footer.addButton("增加收费标准", UrlRecord.builder("TFrmCharges.append").put("corpNo", corpNo).build().getUrl());
                    String msg = jspPage.getValue(buff, "msg");
                    // One-shot message left by autoCharges or delete; clearing it stops a reload
                    // of list from showing it again.
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * Creates three standards for an account. Keys of items are pay standards and values are the
     * points (Tcoin_), used in insertion order. The first starts at the account's AppDate_
     * year-month and each next one twelve months later, each sent in its own ChargesAppend call.
     * The outcome is stored as "msg" in the "TFrmCharges.list" buffer, and the user is redirected
     * to list, which shows it.
     */
    public IPage autoCharges() throws DataValidateException {
        // 生成的项目
        Map<Double, Double> items = new LinkedHashMap<>();
        // LinkedHashMap keeps the order 1100, 800, 500, which decides which amount gets the
        // earliest start month.
        items.put(1100.0, 1100.0);
        items.put(800.0, 800.0);
        items.put(500.0, 500.0);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.list")) {
            // corpNo is read from the list buffer, not from the request.
            String corpNo = buff.getString("corpNo");
            ServiceSign svr1 = AdminServices.TAppCharge.Standard.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            DataSet dataSet = svr1.dataOut();
            // When the account has no row, a DataValidateException with the not-found text stops
            // the run, and no standard is created.
            DataValidateException.stopRun("找不到帐套数据", dataSet.eof());
            // 第一次的收费标准为开通平台日期
            Datetime startYM = dataSet.getFastDate("AppDate_");

            // 按照项目生成
            for (Double payStandard : items.keySet()) {
                DataRow headIn2 = new DataRow();
                headIn2.setValue("CorpNo_", corpNo);
                // Worked example: an account opened in month M gets 1100/1100 from M, 800/800 from
                // M+12 and 500/500 from M+24.
                headIn2.setValue("StartYM_", startYM.getYearMonth());
                headIn2.setValue("PayStandard_", payStandard);
                double tcoin = items.get(payStandard);
                headIn2.setValue("Tcoin_", tcoin);
                headIn2.setValue("Remark_", "自动生成");
                // Each standard is a separate remote call made with a fresh CenterToken.
                ServiceSign svr2 = AdminServices.TAppCharge.ChargesAppend.callRemote(new CenterToken(this), headIn2);
                // 如果有异常的弹窗数据缓存提示
                if (svr2.isFail()) {
                    // A failed append stores the message and ends the loop. Standards appended by
                    // earlier iterations stay, since each was its own call.
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "TFrmCharges.list");
                }
                // 一年只有一次调整，每次增加一年
                startYM = startYM.inc(Datetime.DateType.Month, 12);
            }
            buff.setValue("msg", "自动生成收费标准成功");
        }
        return new RedirectPage(this, "TFrmCharges.list");
    }

    /**
     * Form to add one standard for the corpNo held in the "TFrmCharges.append" buffer. A request
     * whose "opera" is not "append" only renders the form. The footer button's submitForm call
     * sends "append"; the form values are then copied, CorpNo_ is set, and the row goes to
     * ChargesAppend.
     */
    public IPage append() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('appendForm','append')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助文档
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("增加收费标准");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.append")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            // The left menu returns to list for the same account, so the new standard can be seen
            // there.
            header.addLeftMenu(String.format("TFrmCharges.list?corpNo=%s", corpNo), "收费标准明细");
            header.setPageTitle("增加收费标准");
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmCharges.append");
            form.setId("appendForm");
            // 起始年月
            StringField fdStartYM = new StringField(form, "起始年月", "StartYM_");
            fdStartYM.setRequired(true);
            fdStartYM.setPlaceholder("yyyyMM");
            // Six digits: a four-digit year followed by a two-digit month.
            fdStartYM.setPattern("\\d{4}\\d{2}");
            fdStartYM.setDialog(DialogConfig.showYMDialog());
            // Default start month is the current year-month, set before readAll runs.
            form.current().setValue(fdStartYM.getField(), new FastDate().getYearMonth());
            // 应缴标准
            DoubleField fdPayStandard = new DoubleField(form, "应缴标准", "PayStandard_");
            fdPayStandard.setAutofocus(true);
            // 备注
            new StringField(form, "备注", "Remark_");
            // 免除
            new BooleanField(form, "免除", "Free_");
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // Any other value, including a missing parameter, just shows the form.
            if (!"append".equals(submit)) {
                return jspPage;
            }
            // 保存
            DataRow headIn = new DataRow();
            headIn.copyValues(form.current());
            headIn.setValue("CorpNo_", corpNo);
            // Points are always set to the entered pay standard text, matching the one-to-one
            // pairs that autoCharges generates.
            headIn.setValue("Tcoin_", fdPayStandard.getString());
            ServiceSign svr2 = AdminServices.TAppCharge.ChargesAppend.callRemote(new CenterToken(this), headIn);
            // Success and failure both return the same form page and differ only in the message.
            if (!svr2.isFail()) {
                jspPage.setMessage("保存成功");
                return jspPage;
            }
            jspPage.setMessage(svr2.dataOut().message());
            return jspPage;
        }
    }

    /**
     * Edits one standard identified by corpNo and uid from the "TFrmCharges.modify" buffer.
     * Standard2 loads the row and the form is bound to it; a Final_ row gets a read-only pay
     * standard. A request with any non-empty "opera" sends UID_, CorpNo_ and the form values to
     * TAppCharge.Maintain. Otherwise a buffered "msg" is shown once.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("修改收费标准");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.modify")) {
            String corpNo = jspPage.getValue(buff, "corpNo");
            String uid = jspPage.getValue(buff, "uid");
            header.addLeftMenu(String.format("TFrmCharges.list?corpNo=%s", corpNo), "收费标准明细");
            header.setPageTitle("修改收费标准");
            {
                // Passing UID_ with CorpNo_ narrows Standard2 to the one standard to edit; list
                // calls the same service with only the search row.
                ServiceSign svr1 = AdminServices.TAppCharge.Standard2.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo, "UID_", uid));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                // The current row of the result is the record the form reads and edits.
                DataRow record = svr1.dataOut().current();
                UIFormVertical form = new UIFormVertical(jspPage.getContent());
                form.setAction("TFrmCharges.modify");
                form.setId("modify");
                form.setRecord(record);
                // Final_ locks only the pay standard; start month, remark and the free flag stay
                // editable.
                boolean fnl = record.getBoolean("Final_");
                {
                    // 起始年月
                    StringField fdStartYM = new StringField(form, "起始年月", "StartYM_");
                    fdStartYM.setRequired(true);
                    fdStartYM.setPlaceholder("yyyyMM");
                    fdStartYM.setPattern("\\d{4}\\d{2}");
                    fdStartYM.setDialog(DialogConfig.showYMDialog());
                    // 应缴标准
                    DoubleField fdPayStandard = new DoubleField(form, "应缴标准", "PayStandard_");
                    fdPayStandard.setAutofocus(true);
                    fdPayStandard.setPlaceholder("请输入应缴标准");
                    fdPayStandard.setReadonly(fnl);
                    // 备注
                    new StringField(form, "备注", "Remark_");
                    // 免除
                    new BooleanField(form, "免除", "Free_");
                    form.readAll();
                }
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                // The delete link takes corpNo and uid from the loaded record, not from the
                // buffer; delete reads them as request parameters.
                String deleteUrl = new UrlRecord().setSite("TFrmCharges.delete").putParam("corpNo", record.getString("CorpNo_")).putParam("uid", record.getString("UID_")).getUrl();
                footer.addButton("删除", deleteUrl);
                String submit = getRequest().getParameter("opera");
                // A null or empty "opera" means a plain visit, with no save.
                if (submit != null && !"".equals(submit)) {
                    DataRow headIn = new DataRow();
                    headIn.setValue("UID_", uid);
                    headIn.setValue("CorpNo_", corpNo);
                    headIn.copyValues(form.current());
                    ServiceSign svr = AdminServices.TAppCharge.Maintain.callRemote(new CenterToken(this), headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    } else {
                        jspPage.setMessage("保存成功");
                        return jspPage;
                    }
                } else {
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
                return jspPage;
            }
        }
    }

    /**
     * Deletes a standard by the uid in the request. The outcome is written as "msg" into the
     * "TFrmCharges.list" buffer, and the user is redirected to list for the request's corpNo,
     * which shows the message once. Any failure is stored as the not-found text with the uid,
     * whatever its cause.
     */
    public IPage delete() {
        String uid = getRequest().getParameter("uid");
        String corpNo = getRequest().getParameter("corpNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.list")) {
            // Only UID_ is sent to ChargesDelete; corpNo is used only to build the redirect.
            ServiceSign svr = AdminServices.TAppCharge.ChargesDelete.callRemote(new CenterToken(this), DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", String.format("没有找到UID为%s的收费标准，无法删除", uid));
            } else {
                buff.setValue("msg", "删除成功");
            }
        }
        return new RedirectPage(this, String.format("TFrmCharges.list?corpNo=%s", corpNo));
    }

    // 账套报表
    public IPage ourInfoStatus() {
        // Account state report. Filters for status, payment type, balance sign and login count go
        // to TAppCharge.getOurInfoStatus, and the rows fill a grid with a page size of 10000. The
        // search form persists in the "TFrmCharges.ourInfoStatus" buffer, closed in the finally
        // block.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCharges", "收费标准登记");
        header.setPageTitle("帐套状态报表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助文档
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询帐套使用状态,针对帐套登录次数及余额查询");
            section.addLine("登录次数说明：登录次数只输入单个数字是表示查询大于等于这个数值，也可以输入范围查询");
        }
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.ourInfoStatus");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCharges.ourInfoStatus");
            {
                // 状态
                OptionField fdStatus = new OptionField(search, "帐套状态", "Status");
                fdStatus.put("", "所有状态");
                for (String key : TypeSet.getCorpNoStatus().keySet()) {
                    fdStatus.put(key, TypeSet.getCorpNoStatus().get(key));
                }
                // 付费类型
                OptionField fdPaymentType = new OptionField(search, "付费类型", "PaymentType");
                // The empty choice is put first, then the enum values are copied in after it.
                fdPaymentType.put("", "所有类型").copyValues(OurInfoEntity.PaymentTypeEnum.values());
                // 余额
                OptionField fdEndAmountStatus = new OptionField(search, "帐套余额", "EndAmountStatus");
                fdEndAmountStatus.put("", "所有");
                // -1, 0 and 1 select a negative, zero or positive balance and are sent as
                // EndAmountStatus.
                fdEndAmountStatus.put("-1", "小于0");
                fdEndAmountStatus.put("0", "等于0");
                fdEndAmountStatus.put("1", "大于0");
                // 登录次数
                StringField fdTotal = new StringField(search, "登录次数", "Total");
                fdTotal.setPlaceholder("起始次数 - 截止次数");
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                DataRow headIn = new DataRow();
                // 拆分登录次数（起始 - 截止）
                String total = fdTotal.getString();
                // Examples: "5" sends Large=5 only, which the help line describes as at least 5;
                // "5-20" sends Large=5 and Small=20; "5-" also splits into one part. Spaces around
                // the dash stay in the parts. Empty input sends neither key.
                if (!"".equals(total)) {
                    headIn.setValue("Large", total.split("-")[0]);
                    if (total.split("-").length == 2) {
                        headIn.setValue("Small", total.split("-")[1]);
                    }
                }
                // Empty filter values are still sent, carrying the "all" choice to the service.
                headIn.setValue("EndAmountStatus", fdEndAmountStatus.getString());
                headIn.setValue("Status_", fdStatus.getString());
                headIn.setValue("PaymentType_", fdPaymentType.getString());

                ServiceSign svr = AdminServices.TAppCharge.getOurInfoStatus.callRemote(new CenterToken(this), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // With 10000 rows per page, results up to that count appear on one page.
                grid.getPages().setPageSize(10000);
                {
                    // it
                    ItField it = new ItField(grid);
                    // 帐套
                    StringField col = new StringField(grid, "帐套代码", "CorpNo_", 4);
                    AbstractField col1 = new StringField(grid, "帐套简称", "ShortName_", 6);
                    col1.setShortName("").createText((record, html) -> {
                        // A badge from getGridPaymentType, keyed by the int PaymentType_, is
                        // printed before the name; a type with no badge prints the name alone.
                        String span = TypeSet.getGridPaymentType().get(record.getInt("PaymentType_"));
                        if (span != null) {
                            html.print(span);
                        }
                        html.print(record.getString("ShortName_"));
                    });
                    // 帐套状态
                    RadioField col2 = new RadioField(grid, "帐套状态", "Status_", 4);
                    // The five status labels are fixed here rather than taken from TypeSet.
                    col2.add("未启用", "待安装", "已启用", "暂停录入", "停止使用");
                    // 登录次数
                    AbstractField col3 = new DoubleField(grid, "登录次数", "Total", 4);
                    // 余额
                    AbstractField col5 = new DoubleField(grid, "帐套余额", "EndAmount_", 4);
                    if (this.getClient().isPhone()) {
                        // Phone layout: sequence and code, then name with state, then login count
                        // with balance.
                        grid.addLine().addItem(it, col);
                        grid.addLine().addItem(col1, col2).setTable(true);
                        grid.addLine().addItem(col3, col5).setTable(true);
                    }
                }
            }
            // 弹窗提示语
            String msg = jspPage.getValue(buff, "msg");
            // One-shot message, cleared after it is shown.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 收费标准统计
    public IPage infeedCharges() {
        // Horizontal report. Each row carries up to four charge standards flattened into StartYMn,
        // Tcoinn and Freen (n from 1 to 4), shown as four pairs of columns after the name and
        // opening date. The search row, with status defaulting to 2, goes to
        // TAppCharge.getChargeList.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCharges", "收费标准登记");
        header.setPageTitle("收费标准统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助文档
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("横向展示收费标准");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCharges.infeedCharges")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCharges.infeedCharges");
            {
                // 付费类型
                OptionField fdPaymentType = new OptionField(search, "付费类型", "PaymentType_");
                fdPaymentType.put("", "所有类型").copyValues(OurInfoEntity.PaymentTypeEnum.values());
                // 状态
                OptionField fdStatus = new OptionField(search, "帐套状态", "Status_");
                fdStatus.put("", "所有状态");
                for (String key : TypeSet.getCorpNoStatus().keySet()) {
                    fdStatus.put(key, TypeSet.getCorpNoStatus().get(key));
                }
                // Status starts at 2 before readAll runs; its label comes from TypeSet.
                search.current().setValue(fdStatus.getField(), 2);
                // 条件搜索
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                // search.current() is passed directly, so each search field name is also the
                // service parameter name.
                ServiceSign svr = AdminServices.TAppCharge.getChargeList.callRemote(new CenterToken(this), search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    // it
                    AbstractField it = new ItField(grid);
                    // 企业简称
                    AbstractField col3 = new StringField(grid, "企业简称", "ShortName_", 8).setShortName("");
                    // Same payment-type badge as the status report, followed by a new-tab link to
                    // the account's edit page.
                    col3.createText((record, html) -> {
                        String span = TypeSet.getGridPaymentType().get(record.getInt("PaymentType_"));
                        if (span != null) {
                            html.print(span);
                        }
                        html.print(record.getString("ShortName_"));
                    }).createUrl((record, url) -> {
                        url.setTarget("_blank");
                        url.setSite("TFrmOurInfo.modifyCorp");
                        url.putParam("corpNo", record.getString("CorpNo_"));
                    });

                    // 开账日期
                    AbstractField col1 = new DateField(grid, "开账日期", "AppDate_");
                    // The opening date links to the bill check detail, opened in a window named
                    // after that page, so repeated clicks reuse it.
                    col1.createUrl((record, url) -> {
                        url.setSite("TFrmBillS.checkDetail");
                        url.putParam("corpNo", record.getString("CorpNo_"));
                        url.setTarget("TFrmBillS.checkDetail");
                    });
                    // Red bordered badge printed after a year-month whose FreeN flag is true.
                    String span = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>免</span>";
                    // 第1次收费年月、价格
                    AbstractField col4 = new StringField(grid, "收费年月1", "StartYM1", 4).createText((record, html) -> {
                        html.print(record.getString("StartYM1"));
                        if (record.getBoolean("Free1")) {
                            html.print(span);
                        }
                    });
                    // Only the first year-month links to list for the account; the later pairs
                    // have no link.
                    col4.createUrl((record, url) -> {
                        url.setSite("TFrmCharges.list");
                        url.putParam("corpNo", record.getString("CorpNo_"));
                        url.setTarget("TFrmCharges.list");
                    });
                    AbstractField col5 = new DoubleField(grid, "应缴积分1", "Tcoin1", 4).createText((record, html) -> {
                        // An empty Tcoin1 prints nothing rather than zero. Otherwise "#.##" drops
                        // trailing zeros, so 800.0 prints "800" and 12.5 prints "12.5".
                        if (!"".equals(record.getString("Tcoin1"))) {
                            html.print(Utils.formatFloat("#.##", record.getDouble("Tcoin1")));
                        }
                    });
                    // 第2次收费年月、价格
                    AbstractField col6 = new StringField(grid, "收费年月2", "StartYM2", 4).createText((record, html) -> {
                        html.print(record.getString("StartYM2"));
                        if (record.getBoolean("Free2")) {
                            html.print(span);
                        }
                    });
                    AbstractField col7 = new DoubleField(grid, "应缴积分2", "Tcoin2", 4).createText((record, html) -> {
                        if (!"".equals(record.getString("Tcoin2"))) {
                            html.print(Utils.formatFloat("#.##", record.getDouble("Tcoin2")));
                        }
                    });
                    // 第3次收费年月、价格
                    AbstractField col8 = new StringField(grid, "收费年月3", "StartYM3", 4).createText((record, html) -> {
                        html.print(record.getString("StartYM3"));
                        if (record.getBoolean("Free3")) {
                            html.print(span);
                        }
                    });
                    AbstractField col9 = new DoubleField(grid, "应缴积分3", "Tcoin3", 4).createText((record, html) -> {
                        if (!"".equals(record.getString("Tcoin3"))) {
                            html.print(Utils.formatFloat("#.##", record.getDouble("Tcoin3")));
                        }
                    });
                    // 第4次收费年月、价格
                    AbstractField col10 = new StringField(grid, "收费年月4", "StartYM4", 4).createText((record, html) -> {
                        html.print(record.getString("StartYM4"));
                        if (record.getBoolean("Free4")) {
                            html.print(span);
                        }
                    });
                    AbstractField col11 = new DoubleField(grid, "应缴积分4", "Tcoin4", 4).createText((record, html) -> {
                        if (!"".equals(record.getString("Tcoin4"))) {
                            html.print(Utils.formatFloat("#.##", record.getDouble("Tcoin4")));
                        }
                    });
                    // Phone layout pairs each year-month with its points on one table line.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col3);
                        grid.addLine().addItem(col1).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true);
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                }
            }

            // 弹窗提示语
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Hands the requested function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
