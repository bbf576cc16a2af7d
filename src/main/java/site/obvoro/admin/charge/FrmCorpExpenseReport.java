/*
 * Builds a platform expense summary report per account set, plus three drill-down pages for the
 * period's increases, decreases and balance movements, and an Excel export. execute() reads a
 * search form backed by a per-user memory buffer, calls the summary service remotely and renders
 * either a phone chunk layout or a desktop grid, with toolbar totals. Amount cells in that report
 * link to getAddAmount, getFinishAmount or getEndAmount, passing objCode, ymFrom and ymEnd as
 * request parameters. Each drill-down page then rebuilds its own date-range search from those
 * values, calls its service locally and sums the rows. Each page keeps its own buffer, keyed on
 * the user code and a page-specific name, so search state does not leak between pages.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

// 权限url：service.book.manage
@Webform(module = "McPlatformRental", name = "平台费用汇总表", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmCorpExpenseReport extends CustomForm {

    /**
     * Main report entry: search form, service call, phone or desktop rendering, toolbar totals and
     * export link, all done inside one buffer scope.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // The buffer is keyed on the user code and this class's simple name, so saved search
        // values and the one-shot "msg" persist per user for this page. Try-with-resources closes
        // it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCorpExpenseReport.class.getSimpleName())) {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            FastDate today = new FastDate();
            // Default search values: status 2 and the current year-month as both bounds, so a
            // first visit without input searches the current month only.
            DataRow searchCurrent = new DataRow();
            searchCurrent.setValue("status_", 2);
            searchCurrent.setValue("ym_from_", today.getYearMonth());
            searchCurrent.setValue("ym_end_", today.getYearMonth());
            search.dataRow(searchCurrent);

            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.<StringField>getSearchTextButton().field("search_text_").title("帐套编号、帐套简称")
                    .autofocus(true));
            // Optional filters start out hidden. On desktop they become selectable instead, and a
            // separate "_pc" template is used, so the layout differs by client type.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Both year-month bounds are required and fixed on the form, and the service relies on
            // them being present.
            search.addBlock(style.getDatetime("起始年月", "ym_from_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getDatetime("截止年月", "ym_end_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getCodeName("客户简称", "cus_code_",
                    new String[] { DialogConfig.showCusDialog() }));
            search.addBlock(style.getCodeName("帐套简称", "obj_code_",
                    new String[] { DialogConfig.showsaOurInfoDialog() }));
            // LinkedHashMap keeps insertion order, so the blank "all statuses" entry stays first
            // in the dropdown, ahead of the statuses from TypeSet.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            for (String key : TypeSet.getCorpNoStatus().keySet()) {
                statusMap.put(key, TypeSet.getCorpNoStatus().get(key));
            }
            search.addBlock(style.<StringField>getString("帐套状态", "status_").toMap(statusMap)).display(display);
            LinkedHashMap<String, String> paymentTypeMap = new LinkedHashMap<>();
            paymentTypeMap.put("", "所有类型");
            // Keys are enum ordinals as strings and labels are constant names; e.g. the first
            // PaymentTypeEnum constant becomes key "0". Reordering the enum changes which stored
            // value each option selects.
            for (Enum<?> item : OurInfoEntity.PaymentTypeEnum.values()) {
                paymentTypeMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.<StringField>getString("付费类型", "payment_type_").toMap(paymentTypeMap))
                    .display(display);
            // Balance filter options: keys "0", "1" and "-1" mean equal to, above and below zero,
            // and blank means no filter.
            LinkedHashMap<String, String> endAmountMap = new LinkedHashMap<>();
            endAmountMap.put("", "所有");
            endAmountMap.put("0", "等于0");
            endAmountMap.put("1", "大于0");
            endAmountMap.put("-1", "小于0");
            search.addBlock(style.<StringField>getString("期末余额", "end_amount_").toMap(endAmountMap))
                    .display(display);
            // Runs after every block is added, so the saved config and the request read below
            // apply to the full set of fields.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 取出
            ServiceSign svr = AdminServices.SvrCorpExpenseReport.search.callRemote(new CenterToken(this),
                    search.dataRow());
            // On failure the message is shown, but rendering continues with whatever dataOut
            // holds, so the grid and the totals are still built.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }

            // Read after readAll, so these hold the submitted bounds. They are captured by the
            // drill-down link lambdas below, so every linked detail page gets the same range as
            // this report.
            String ymFrom = search.dataRow().getString("ym_from_");
            String ymEnd = search.dataRow().getString("ym_end_");

            DataSet dataOut = svr.dataOut();

            // Results go into a separate form with id "form2", apart from the search form.
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");
            // Phone clients get a stacked chunk layout, while the else branch builds a desktop
            // grid with the same amount columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();
                // 帐套编号
                {
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The lambda reads through dataOut's current row, so it depends on the chunk
                    // moving dataOut to each record as it renders. The output is the payment-type
                    // label followed by a new-tab link to the account set's edit page.
                    block1.slot1(chunkCommonStyle.getCustomString("", "obj_name_", () -> {
                        // An unknown payment type gives null from the map and is rendered as an
                        // empty prefix, leaving just the link.
                        String span = TypeSet.getGridPaymentType().get(dataOut.getInt("payment_type_"));
                        UIUrl url = new UIUrl(null);
                        url.setTarget("_blank");
                        url.setSite("TFrmOurInfo.modifyCorp");
                        url.putParam("corpNo", dataOut.getString("obj_code_"));
                        url.setText(dataOut.getString("obj_name_"));
                        return String.format("%s%s", span == null ? "" : span, url.toString());
                    }));
                    var block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkCommonStyle.getCustomRowString("开帐日期", "init_date_",
                            () -> dataOut.getFastDate("init_date_").toString()));
                }
                // 期初
                {
                    var block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber("期初余额", "init_amount_").formatStyle("0.00"));
                    // Links to getAddAmount with the keys objCode, ymFrom and ymEnd. That method
                    // reads these exact names, so renaming one side breaks the drill-down.
                    block2.slot1(chunkStyle.getNumber("本期增加", "add_amount_").formatStyle("0.00").url(
                            () -> UrlRecord.builder("FrmCorpExpenseReport.getAddAmount").put("objCode", dataOut.getString("obj_code_"))
                                    .put("ymFrom", ymFrom).put("ymEnd", ymEnd).build().getUrl()));
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle.getNumber("本期减少", "finish_amount_").formatStyle("0.00").url(
                            () -> UrlRecord.builder("FrmCorpExpenseReport.getFinishAmount").put("objCode", dataOut.getString("obj_code_"))
                                    .put("ymFrom", ymFrom).put("ymEnd", ymEnd).build().getUrl()));
                    // On phone the closing balance has no link, while the desktop grid links it to
                    // getEndAmount.
                    block3.slot1(chunkStyle.getNumber("期末余额", "end_amount_").formatStyle("0.00"));
                }
            } else {
                // Desktop grid bound to the same dataOut. Each column renders from the row record
                // passed to its lambda, not from dataOut's cursor.
                DataGrid grid = page.createGrid(form, dataOut);
                new ItField(grid);
                StringField col2 = new StringField(grid, "帐套简称", "obj_name_", 8);
                // The blank short name and the custom text print the payment-type label, if any,
                // before the name. The URL callback wraps the cell in a new-tab link to the
                // account set's edit page.
                col2.setShortName("").createText(
                        (DataRow record, HtmlWriter html) -> {
                            String span = TypeSet.getGridPaymentType().get(record.getInt("payment_type_"));
                            if (span != null)
                                html.print(span);
                            html.print(record.getString("obj_name_"));
                        })
                        .createUrl(
                                (DataRow record, UIUrl url) -> {
                                    url.setTarget("_blank");
                                    url.setSite("TFrmOurInfo.modifyCorp");
                                    url.putParam("corpNo", record.getString("obj_code_"));
                                });
                new DateField(grid, "开账日期", "init_date_", 4);
                new DoubleField(grid, "期初", "init_amount_", 4).setFormat("0.00");
                // Each amount column below links to its matching detail method, carrying the row's
                // obj_code_ and the captured search range.
                new DoubleField(grid, "本期增加", "add_amount_", 4).setFormat("0.00").createUrl(
                        (DataRow record, UIUrl url) -> url.setSite("FrmCorpExpenseReport.getAddAmount")
                                .putParam("objCode", record.getString("obj_code_")).putParam("ymFrom", ymFrom)
                                .putParam("ymEnd", ymEnd));
                new DoubleField(grid, "本期减少", "finish_amount_", 4).setFormat("0.00").createUrl(
                        (DataRow record, UIUrl url) -> url.setSite("FrmCorpExpenseReport.getFinishAmount")
                                .putParam("objCode", record.getString("obj_code_")).putParam("ymFrom", ymFrom)
                                .putParam("ymEnd", ymEnd));
                new DoubleField(grid, "期末", "end_amount_", 4).setFormat("0.00").createUrl(
                        (DataRow record, UIUrl url) -> url.setSite("FrmCorpExpenseReport.getEndAmount")
                                .putParam("objCode", record.getString("obj_code_")).putParam("ymFrom", ymFrom)
                                .putParam("ymEnd", ymEnd));
            }

            UIToolbar toolbar = page.getToolBar(this);

            // 提示
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Help line: account-set point balance summary; clicking a balance shows its point
            // change details.
            section1.addLine("帐套积分余额汇总，点击余额可查看积分变化明细");

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Totals are summed over every row in dataOut. For example, two rows with end_amount_
            // 10.5 and 4.5 show a total closing balance of 15.0.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();

            // 期初
            new StrongItem(new UIComponent(section2)).setName("总期初").setValue(sr.getDouble("init_amount_"));
            // 本期增加
            new StrongItem(new UIComponent(section2)).setName("总本期增加").setValue(sr.getDouble("add_amount_"));
            // 本期减少
            new StrongItem(new UIComponent(section2)).setName("总本期减少").setValue(sr.getDouble("finish_amount_"));
            // 期末
            new StrongItem(new UIComponent(section2)).setName("总期末").setValue(sr.getDouble("end_amount_"));

            // 积分回算
            UISheetUrl secton4 = new UISheetUrl(toolbar);
            // Toolbar link to the recalculation page for the platform point summary.
            secton4.addUrl().setName("平台积分汇总表回算").setSite("TWebSysDataCheck.calIntegral").setTarget("TWebSysDataCheck.calIntegral");
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);

            UrlRecord url = section3.addUrl();
            // The export link carries this search call's service id and export key, tying the
            // export request to the search just run.
            url.setName("导出到文件").setSite("FrmCorpExpenseReport.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // One-shot message: if "msg" in the buffer is non-empty it is shown and then cleared,
            // so it appears on only one page load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // Returned after the buffer has been closed by the try block.
        return page;
    }

    /**
     * 明细页面（本期增加），根据条件查询出本期增加数据
     */
    public IPage getAddAmount() {
        // Header back link: to the caller-supplied "url" parameter when present, otherwise to the
        // summary report itself.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        String srcUrl = getRequest().getParameter("url");
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, "返回上级页面");
        } else {
            header.addLeftMenu(FrmCorpExpenseReport.class.getSimpleName(), "平台费用汇总表");
        }
        header.setPageTitle("本期增加");

        UIToolbar toolbar = page.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询帐套的本期增加明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCorpExpenseReport.class.getSimpleName() + ".getAddAmount")) {
            // An empty objCode only sets a warning. Building the search and calling the service
            // still go ahead.
            String objCode = page.getValue(buff, "objCode");
            if ("".equals(objCode)) {
                page.setMessage("帐套为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");
            // 查询单
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCorpExpenseReport.getAddAmount");
            DataRow searchCurrent = new DataRow();
            // The year-month bounds are widened to whole months: the first day of ymFrom's month
            // and the last day of ymEnd's month. For example, a March-to-March range covers the
            // 1st through the 31st.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("obj_code_", objCode);
            // The short name fills the read-only display field, while obj_code_ itself goes into a
            // hidden field below.
            searchCurrent.setValue("obj_code__name", OurInfoList.getShortName(objCode));
            search.dataRow(searchCurrent);

            search.strict(false);
            search.templateId("FrmCorpExpenseReport_getAddAmount_search");
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(style.<StringField>getString("帐套简称", "obj_code__name").readonly(true)).display(0);
            // The hidden field posts obj_code_ back on each re-search, so changing the dates keeps
            // the same account set.
            search.addBlock(style.getHiddenField("帐套编号", "obj_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // Unlike the summary, which calls the service remotely, this detail service is called
            // locally with the form's data row.
            ServiceSign svr = AdminServices.SvrCorpExpenseReport.getAddAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // Phone cards link each document number to the expense document's edit page, using
                // dataOut's current tb_no_.
                block1.slot1(chunkStyle.getString2("单据编号", "tb_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmExpenseNew.modify").putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("单据日期", "tb_date_"));
                block3.slot1(chunkStyle.getNumber("消费项目", "expense_project_"));
                var block4 = new VuiBlock2201(chunk);
                // Only the second slot of this block is filled, so the points value sits alone on
                // its row.
                block4.slot1(chunkStyle.getNumber("积分", "integral_").formatStyle("0.##"));
                var block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "单号", "tb_no_", 4)
                        .createUrl((DataRow record, UIUrl url) -> url.setSite("TFrmExpenseNew.modify")
                                .putParam("tbNo", record.getString("tb_no_")))
                        .setAlign("center");
                new DateField(grid, "单据日期", "tb_date_");
                // On the grid, expense_project_ values are shown as labels from
                // ExpenserecordHEntity.ExpenseProjectEnum.
                new RadioField(grid, "消费项目", "expense_project_", 4)
                        .add(ExpenserecordHEntity.ExpenseProjectEnum.values());
                new DoubleField(grid, "积分", "integral_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
            }

            UIToolbar toolBar = page.getToolBar();
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            // The single total is the sum of integral_ over all returned rows, shown as the
            // period's increase.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("integral_").run();
            // 本期增加
            new StrongItem(new UIComponent(section2)).setName("本期增加").setValue(sr.getDouble("integral_"));
        }
        return page;
    }

    /**
     * 明细页面（本期减少），根据条件查询出本期减少数据
     */
    public IPage getFinishAmount() {
        // Mirrors getAddAmount but for decreases: its own buffer name, action, template and
        // service method.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        String srcUrl = getRequest().getParameter("url");
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, "返回上级页面");
        } else {
            header.addLeftMenu(FrmCorpExpenseReport.class.getSimpleName(), "平台费用汇总表");
        }
        header.setPageTitle("本期减少");

        UIToolbar toolbar = page.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询帐套的本期减少明细");
        // Separate buffer key, so the decrease page's saved search does not mix with the increase
        // or summary pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCorpExpenseReport.class.getSimpleName() + ".getFinishAmount")) {
            String objCode = page.getValue(buff, "objCode");
            if ("".equals(objCode)) {
                page.setMessage("帐套为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");

            // 查询单
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCorpExpenseReport.getFinishAmount");
            DataRow searchCurrent = new DataRow();
            // Same month widening as the increase page: the whole of ymFrom's month through the
            // end of ymEnd's month.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("obj_code_", objCode);
            searchCurrent.setValue("obj_code__name", OurInfoList.getShortName(objCode));
            search.dataRow(searchCurrent);

            search.strict(false);
            search.templateId("FrmCorpExpenseReport_getFinishAmount_search");
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(style.<StringField>getString("帐套简称", "obj_code__name").readonly(true)).display(0);
            search.addBlock(style.getHiddenField("帐套编号", "obj_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // Service failure shows its message, but the empty or partial dataOut is still
            // rendered and totalled.
            ServiceSign svr = AdminServices.SvrCorpExpenseReport.getFinishAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("单据编号", "tb_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmExpenseNew.modify").putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                var block3 = new VuiBlock2201(chunk);
                // Decrease rows are dated by bill_date_ rather than tb_date_.
                block3.slot0(chunkStyle.getString2("账单日期", "bill_date_"));
                block3.slot1(chunkStyle.getNumber("消费项目", "expense_project_"));
                var block4 = new VuiBlock2201(chunk);
                block4.slot1(chunkStyle.getNumber("积分", "integral_").formatStyle("0.##"));
                var block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                // The grid prints the document number with its line number; e.g. tb_no_ "X1" and
                // it_ 2 show as "X1-2". The link still uses only tb_no_.
                new StringField(grid, "单号", "tb_no_", 4).createText((DataRow record, HtmlWriter html) -> {
                    html.println(record.getString("tb_no_") + "-" + record.getInt("it_"));
                }).createUrl((DataRow record, UIUrl url) -> url.setSite("TFrmExpenseNew.modify").putParam("tbNo", record.getString("tb_no_")));
                new DateField(grid, "账单日期", "bill_date_");
                new RadioField(grid, "消费项目", "expense_project_", 4)
                        .add(ExpenserecordHEntity.ExpenseProjectEnum.values());
                // Only the desktop grid shows the subject column.
                new StringField(grid, "摘要", "subject_", 4);
                new DoubleField(grid, "积分", "integral_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
            }

            UIToolbar toolBar = page.getToolBar();
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            SumRecord sr = new SumRecord(dataOut);
            // The decrease total is the sum of integral_ over all rows.
            sr.addField("integral_").run();
            // 本期减少
            new StrongItem(new UIComponent(section2)).setName("本期减少").setValue(sr.getDouble("integral_"));
        }
        return page;
    }

    /**
     * 明细页面（期末余额），根据条件查询出期末余额数据
     */
    public IPage getEndAmount() {
        // Balance movement page: lists an opening-balance row plus individual entries, each with
        // its increase, decrease and running balance.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        String srcUrl = getRequest().getParameter("url");
        if (Utils.isNotEmpty(srcUrl)) {
            header.addLeftMenu(srcUrl, "返回上级页面");
        } else {
            header.addLeftMenu(FrmCorpExpenseReport.class.getSimpleName(), "平台费用汇总表");
        }
        header.setPageTitle("期末余额");

        UIToolbar toolbar = page.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询帐套的积分变化明细");
        // Separate buffer key for the balance page's saved search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCorpExpenseReport.class.getSimpleName() + ".getEndAmount")) {
            String objCode = page.getValue(buff, "objCode");
            if ("".equals(objCode)) {
                page.setMessage("帐套为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");

            // 查询单
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCorpExpenseReport.getEndAmount");
            DataRow searchCurrent = new DataRow();
            // Same whole-month widening of the range as the other detail pages.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("obj_code_", objCode);
            searchCurrent.setValue("obj_code__name", OurInfoList.getShortName(objCode));
            search.dataRow(searchCurrent);
            search.strict(false);
            search.templateId("FrmCorpExpenseReport_getEndAmount_search");
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(style.<StringField>getString("帐套简称", "obj_code__name").readonly(true)).display(0);
            search.addBlock(style.getHiddenField("帐套编号", "obj_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // Local call to the balance-detail service with the form's data row.
            ServiceSign svr = AdminServices.SvrCorpExpenseReport.getEndAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // A row whose tb_no_ is "（期初余额）" is the opening balance line and is shown as plain
                // text without a link. Other rows link to the expense document and append "-it_"
                // only when it_ has a value.
                block1.slot1(styleCommon.getCustomString("单据编号", "tb_no_", () -> {
                    if (dataOut.getString("tb_no_").equals("（期初余额）")) {
                        return "（期初余额）";
                    }
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("TFrmExpenseNew.modify").put("tbNo", dataOut.getString("tb_no_")).build().getUrl());
                    a.setText(dataOut.getString("tb_no_") + (dataOut.current().hasValue("it_") ? "-" + dataOut.getInt("it_") : ""));
                    return a.toString();
                }));
                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("账单日期", "bill_date_"));
                // A blank string is returned when the row has no expense_project_, since the
                // opening-balance row may lack one; otherwise the enum constant name is shown.
                block3.slot1(styleCommon.getCustomString("消费项目", "expense_project_", () -> {
                    if (dataOut.current().hasValue("expense_project_")) {
                        return dataOut.getEnum("expense_project_", ExpenserecordHEntity.ExpenseProjectEnum.class).name();
                    }
                    return "";
                }));
                var block7 = new VuiBlock1201(chunk);
                block7.slot0(chunkStyle.getNumber("期初余额", "init_amount_").formatStyle("0.##"));
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getNumber("本期增加", "add_amount_").formatStyle("0.##"));
                block4.slot1(chunkStyle.getNumber("本期减少", "finish_amount_").formatStyle("0.##"));
                var block5 = new VuiBlock1201(chunk);
                block5.slot0(chunkStyle.getNumber("期末余额", "end_amount_").formatStyle("0.##"));
                var block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                // Same rule on desktop: the opening-balance marker stays plain text, and other
                // numbers become links with an optional "-it_" suffix.
                new StringField(grid, "单号", "tb_no_", 4).createText((DataRow record, HtmlWriter html) -> {
                    if (record.getString("tb_no_").equals("（期初余额）")) {
                        html.println("（期初余额）");
                    } else {
                        UIA a = new UIA(null);
                        a.setHref(UrlRecord.builder("TFrmExpenseNew.modify").put("tbNo", record.getString("tb_no_")).build().getUrl());
                        a.setText(record.getString("tb_no_") + (record.hasValue("it_") ? "-" + record.getInt("it_") : ""));
                        html.println(a.toString());
                    }
                }).setAlign("center");
                new DateField(grid, "账单日期", "bill_date_");
                // Shows the ExpenseProjectEnum name when a value is present, otherwise an empty
                // cell.
                new StringField(grid, "消费项目", "expense_project_", 4).createText((DataRow record, HtmlWriter html) -> {
                    if (dataOut.current().hasValue("expense_project_")) {
                        html.println(dataOut.getEnum("expense_project_", ExpenserecordHEntity.ExpenseProjectEnum.class).name());
                    } else {
                        html.println("");
                    }
                });
                new DoubleField(grid, "本期增加", "add_amount_", 4).setFormat("0.##");
                new DoubleField(grid, "本期减少", "finish_amount_", 4).setFormat("0.##");
                new DoubleField(grid, "期末余额", "end_amount_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
            }

            UIToolbar toolBar = page.getToolBar();
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            SumRecord sr = new SumRecord(dataOut);
            // Only the increase and decrease columns are summed over rows.
            sr.addField("add_amount_", "finish_amount_").run();
            // 期初余额
            new StrongItem(new UIComponent(section2)).setName("期初余额").setValue(dataOut.head().getDouble("init_amount_"));
            // 本期增加
            new StrongItem(new UIComponent(section2)).setName("本期增加").setValue(sr.getDouble("add_amount_"));
            // 本期减少
            new StrongItem(new UIComponent(section2)).setName("本期减少").setValue(sr.getDouble("finish_amount_"));
            // 期末余额
            new StrongItem(new UIComponent(section2)).setName("期末余额").setValue(dataOut.head().getDouble("end_amount_"));
        }
        return page;
    }

    /**
     * Export endpoint: queues an Excel export with the head value "original" set to Original.CSP's
     * ordinal, under this class's name and the "FrmCorpExpenseReport.export" route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).headIn("original", Original.CSP.ordinal())
                .export(FrmCorpExpenseReport.class.getSimpleName(), "FrmCorpExpenseReport.export");
    }

    /**
     * The function id is passed straight to the default dispatch in the superclass.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
