/*
 * Builds a customer points summary report page, three drill-down pages that list the documents
 * behind each figure, and an Excel export. execute renders a month-range search form, calls the
 * report service remotely and shows one row per customer with opening, added, reduced and closing
 * amounts. Each amount links to getAddAmount, getFinishAmount or getEndAmount with cusCode, ymFrom
 * and ymEnd as parameters. Each drill-down reads those three values, widens the months to
 * whole-day dates, calls its service locally and renders a card list on phones or a grid
 * elsewhere, followed by a totals strip. Every page keeps its search state in a per-user
 * MemoryBuffer under its own key, and the export link carries the service id and export key that
 * export() is reached with.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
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
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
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

/**
* 客户平台费用汇总表
*/
@Webform(module = "McPlatformRental", name = "客户平台费用汇总表", group = MenuGroupEnum.管理报表)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmCusExpenseReport extends CustomForm {

    /**
     * Builds the summary page in a fixed order: the search form first, then the service call with
     * the form's final row, then the rows, the toolbar totals and the links. The order matters
     * because the rows and the drill-down links use ymFrom and ymEnd as read back from the form
     * after readAll.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);

        // The buffer is opened in try-with-resources, so it is closed once the page is built. Its
        // key is the class name, which is separate from the keys the drill-down methods use, so
        // their search states do not mix.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusExpenseReport")) {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());

            // Defaults for a first visit: status_ is 2 and both months are set to the current
            // year-month, so with no input the report covers just this month. status_ has no block
            // on this form.
            DataRow searchCurrent = new DataRow();
            searchCurrent.setValue("status_", 2);
            searchCurrent.setValue("ym_from_", new FastDate().getYearMonth());
            searchCurrent.setValue("ym_end_", new FastDate().getYearMonth());
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // 选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones keep the customer and closing-balance filters at the default-hidden display
            // and use the mobile template. Other clients make those filters selectable and switch
            // to the _pc template. Both templateId calls happen before any optional block is
            // added.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The two month fields are fixed and required. They use the yyyyMM form, which is why
            // ymFrom and ymEnd later travel to the drill-down pages as year-month strings.
            search.addBlock(style.getDatetime("起始年月", "ym_from_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getDatetime("截止年月", "ym_end_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").required(true)).fixed(search);
            search.addBlock(style.getCodeName("客户简称", "cus_code_", DialogConfig.showCusDialog())).display(display);
            // Closing-balance filter options, kept in insertion order by the LinkedHashMap so they
            // display in this order. The empty key means no filter, and 0, 1 and -1 stand for
            // equal to, above and below zero. The chosen key goes to the service inside the search
            // row as end_amount_.
            LinkedHashMap<String, String> endAmountMap = new LinkedHashMap<>();
            endAmountMap.put("", "所有");
            endAmountMap.put("0", "等于0");
            endAmountMap.put("1", "大于0");
            endAmountMap.put("-1", "小于0");
            search.addBlock(style.getString("期末余额", "end_amount_").toMap(endAmountMap)).display(display);
            // loadConfig and readAll run only after every block and default is set, so the request
            // with submit or search is read into a form that already carries the defaults above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 查询
            ServiceSign svr = AdminServices.SvrCusExpenseReport.search.callRemote(new CenterToken(this), search.dataRow());
            // A failed remote call only sets the page message. Rendering still goes on with
            // dataOut, so the rows, totals and export link are built from whatever the failed call
            // returned.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            // Months are read back from the form row after readAll, so the drill-down links carry
            // the range the user actually searched rather than the first-visit defaults.
            String ymFrom = search.dataRow().getString("ym_from_");
            String ymEnd = search.dataRow().getString("ym_end_");

            DataSet dataOut = svr.dataOut();

            // Rows go into a separate form with id form2, apart from the search form.
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");
            // Phone layout, one card per row. The url suppliers read cus_code_ and cus_name_ from
            // dataOut itself rather than from a passed record, so each link depends on the data
            // set's current row at the moment that card is rendered.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString2("", "cus_name_")
                        .url(() -> {
                            // A UIUrl with no parent is used only to build the href for the
                            // customer page. Target and site are both CusInfo, and the customer
                            // code goes in the code parameter.
                            UIUrl url = new UIUrl(null);
                            url.setTarget("CusInfo");
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("cus_code_"));
                            url.setText(dataOut.getString("cus_name_"));
                            return url.getHref();
                        }));
                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                block21.slot0(chunkStyle.getNumber("期初余额", "init_amount_").formatStyle("0.00"));
                // Each amount links to its drill-down method with the same three parameters,
                // cusCode, ymFrom and ymEnd. The drill-down pages read exactly these names, so
                // renaming one here breaks the matching page.
                block21.slot1(chunkStyle.getNumber("本期增加", "add_amount_").formatStyle("0.00")
                        .url(() -> UrlRecord.builder("FrmCusExpenseReport.getAddAmount")
                                .put("cusCode", dataOut.getString("cus_code_"))
                                .put("ymFrom", ymFrom)
                                .put("ymEnd", ymEnd)
                                .build().getUrl()));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber("本期减少", "finish_amount_").formatStyle("0.00")
                        .url(() -> UrlRecord.builder("FrmCusExpenseReport.getFinishAmount")
                                .put("cusCode", dataOut.getString("cus_code_"))
                                .put("ymFrom", ymFrom)
                                .put("ymEnd", ymEnd)
                                .build().getUrl()));
                block3.slot1(chunkStyle.getNumber("期末余额", "end_amount_").formatStyle("0.00")
                        .url(() -> UrlRecord.builder("FrmCusExpenseReport.getEndAmount")
                                .put("cusCode", dataOut.getString("cus_code_"))
                                .put("ymFrom", ymFrom)
                                .put("ymEnd", ymEnd)
                                .build().getUrl()));
            } else {
                // Desktop layout, a grid whose link lambdas receive the row record, so each link
                // uses that row's own cus_code_.
                DataGrid grid = page.createGrid(form, dataOut);
                new ItField(grid);
                StringField col2 = new StringField(grid, "客户简称", "cus_name_", 8);
                // The customer name links to the customer page with the row's code in the code
                // parameter, the same target as the phone card.
                col2.setShortName("").createUrl((record, url) -> {
                    url.setTarget("CusInfo");
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("cus_code_"));
                });
                new DoubleField(grid, "期初余额", "init_amount_", 4).setFormat("0.00");
                // Same link targets and parameters as the phone cards, built through the grid's
                // url callback instead of UrlRecord.builder.
                new DoubleField(grid, "本期增加", "add_amount_", 4).setFormat("0.00").createUrl((record, url) -> {
                    url.setSite("FrmCusExpenseReport.getAddAmount")
                            .putParam("cusCode", record.getString("cus_code_"))
                            .putParam("ymFrom", ymFrom)
                            .putParam("ymEnd", ymEnd);
                });
                new DoubleField(grid, "本期减少", "finish_amount_", 4).setFormat("0.00").createUrl((record, url) -> {
                    url.setSite("FrmCusExpenseReport.getFinishAmount")
                            .putParam("cusCode", record.getString("cus_code_"))
                            .putParam("ymFrom", ymFrom)
                            .putParam("ymEnd", ymEnd);
                });
                new DoubleField(grid, "期末余额", "end_amount_", 4).setFormat("0.00").createUrl((record, url) -> {
                    url.setSite("FrmCusExpenseReport.getEndAmount")
                            .putParam("cusCode", record.getString("cus_code_"))
                            .putParam("ymFrom", ymFrom)
                            .putParam("ymEnd", ymEnd);
                });
            }

            // Toolbar sections are added in display order: the help line, the totals, the
            // recalculation link and the export link.
            UIToolbar toolbar = page.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("客户积分余额汇总，点击余额可查看积分变化明细");
            }
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds up the four amount columns across dataOut. For example, two customers
            // with closing balances 100 and -30 give a total closing of 70.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();
            new StrongItem(new UIComponent(section2)).setName("总期初").setValue(sr.getDouble("init_amount_"));
            new StrongItem(new UIComponent(section2)).setName("总本期增加").setValue(sr.getDouble("add_amount_"));
            new StrongItem(new UIComponent(section2)).setName("总本期减少").setValue(sr.getDouble("finish_amount_"));
            new StrongItem(new UIComponent(section2)).setName("总期末").setValue(sr.getDouble("end_amount_"));
            // 数据操作
            // 手动回算积分汇总表
            UISheetUrl secton4 = new UISheetUrl(toolbar);
            // Links to the separate recalculation page for the points summary. Both site and
            // target are TWebSysDataCheck.calIntegral.
            secton4.addUrl()
                    .setName("平台积分汇总表回算")
                    .setSite("TWebSysDataCheck.calIntegral")
                    .setTarget("TWebSysDataCheck.calIntegral");
            // 导出服务
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link passes the id of this service call and its export key. It therefore
            // reflects the search just run, including any failed call.
            UrlRecord url = section3.addUrl();
            url.setName("导出到文件")
                    .setSite("FrmCusExpenseReport.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A one-shot message stored in the buffer under msg is shown once and then cleared, so
            // a reload does not show it again. An empty value means there is nothing to show.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 本期增加
     *
     * @return IPage
     */
    public IPage getAddAmount() {
        // Drill-down for the added amount. It lists the documents that added to the customer's
        // points in the period across all of its account sets.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // The left menu links back to the summary page, and the title names the figure this page
        // breaks down.
        header.addLeftMenu("FrmCusExpenseReport", "客户平台费用汇总表");
        header.setPageTitle("本期增加");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询客户下所有帐套的本期增加明细");
        }
        // 获取客户、开始年月、截止年月
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusExpenseReport.getAddAmount")) {
            // cusCode, ymFrom and ymEnd are read through page.getValue with this method's own
            // buffer. The names must match the parameters the summary page puts on its links.
            String cusCode = page.getValue(buff, "cusCode");
            // An empty customer code only sets a warning. The method still builds the form and
            // calls the service with the empty code.
            if ("".equals(cusCode)) {
                page.setMessage("客户为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCusExpenseReport.getAddAmount");

            DataRow searchCurrent = new DataRow();
            // Year-months become whole-day bounds: the start goes to the first day of its month
            // and the end to the last day of its month. For example, a March 2024 start and a May
            // 2024 end become 2024-03-01 and 2024-05-31, which fits the yyyy-MM-dd date range
            // below.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("cus_code_", cusCode);
            // The short name is filled only when a customer with this code is found. Otherwise
            // cus_code__name stays unset.
            EntityQuery.findOne(this, CusInfoEntity.class, cusCode).ifPresent(t -> searchCurrent.setValue("cus_code__name", t.getShortName_()));
            search.dataRow(searchCurrent);
            search.strict(false);
            search.templateId("FrmCusExpenseReport_getAddAmount_search");
            SsrFormStyleDefault style = search.defaultStyle();
            // Date range field bound to ym_from_ and ym_end_, required and checked against the
            // yyyy-MM-dd pattern, and wrapped with the custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // The customer name is read-only and the code sits in a hidden field, so a new search
            // sends the same customer while only the dates can change.
            search.addBlock(style.getString("客户简称", "cus_code__name").readonly(true)).display(0);
            search.addBlock(style.getHiddenField("客户编号", "cus_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 数据查询
            ServiceSign svr = AdminServices.SvrCusExpenseReport.getAddAmount.callLocal(this, search.dataRow());
            // Unlike the summary page, this service is called locally with this form's row. A
            // failure only sets the message, and the list below is still built from dataOut.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            // Phone cards: the document number links to the expense edit page with tbNo, which the
            // supplier reads from dataOut's current row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getString2("单据编号", "tb_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmExpenseNew.modify")
                            .putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                // The block holds the account set short name. block4 below fills only slot1, so
                // its first slot stays empty.
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(style1.getString2("帐套简称", "cus_corp_name_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(style1.getString2("单据日期", "tb_date_"));
                block3.slot1(style1.getNumber("消费项目", "expense_project_"));
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot1(style1.getNumber("积分", "integral_").formatStyle("0.##"));
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString2("备注", "remark_"));
            } else {
                // Desktop grid: the number column links to the same edit page, and
                // expense_project_ is shown through a RadioField loaded with every
                // ExpenseProjectEnum value.
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "单号", "tb_no_", 4).createUrl((record, url) -> {
                    url.setSite("TFrmExpenseNew.modify")
                            .putParam("tbNo", record.getString("tb_no_"));
                }).setAlign("center");
                new StringField(grid, "帐套简称", "cus_corp_name_", 4);
                new DateField(grid, "单据日期", "tb_date_");
                new RadioField(grid, "消费项目", "expense_project_", 4).add(ExpenserecordHEntity.ExpenseProjectEnum.values());
                new DoubleField(grid, "积分", "integral_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
            }

            // 数据合计
            UIToolbar toolBar = page.getToolBar();
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            // The total is the sum of integral_ over dataOut, labelled as the period's added
            // amount. For example, rows of 50 and 20 give 70.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("integral_").run();
            new StrongItem(new UIComponent(section2)).setName("本期增加").setValue(sr.getDouble("integral_"));
        }
        return page;
    }

    /**
     * 本期减少
     *
     * @return IPage
     */
    public IPage getFinishAmount() {
        // Drill-down for the reduced amount. It follows the same flow as getAddAmount but uses its
        // own buffer key, search template and service, and shows bill_date_ instead of the
        // document date.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCusExpenseReport", "客户平台费用汇总表");
        header.setPageTitle("本期减少");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询客户下所有帐套的本期减少明细");
        }
        // 获取客户、开始年月、截止年月
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusExpenseReport.getFinishAmount")) {
            // Reads the same three parameter names as the other drill-downs, through this method's
            // own buffer.
            String cusCode = page.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                page.setMessage("客户为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCusExpenseReport.getFinishAmount");

            DataRow searchCurrent = new DataRow();
            // Same widening as in getAddAmount: from the first day of the start month to the last
            // day of the end month.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("cus_code_", cusCode);
            EntityQuery.findOne(this, CusInfoEntity.class, cusCode).ifPresent(t -> searchCurrent.setValue("cus_code__name", t.getShortName_()));
            search.dataRow(searchCurrent);
            search.strict(false);
            search.templateId("FrmCusExpenseReport_getFinishAmount_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(style.getString("客户简称", "cus_code__name").readonly(true)).display(0);
            search.addBlock(style.getHiddenField("客户编号", "cus_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 数据查询
            ServiceSign svr = AdminServices.SvrCusExpenseReport.getFinishAmount.callLocal(this, search.dataRow());
            // A failed local call only sets the message, and rendering continues.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            // Phone cards match getAddAmount except that the date shown is bill_date_.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getString2("单据编号", "tb_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmExpenseNew.modify")
                            .putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(style1.getString2("帐套简称", "cus_corp_name_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(style1.getString2("账单日期", "bill_date_"));
                block3.slot1(style1.getNumber("消费项目", "expense_project_"));
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot1(style1.getNumber("积分", "integral_").formatStyle("0.##"));
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString2("备注", "remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                // The grid shows the number as tb_no_ joined to it_ with a dash, so a row with it_
                // 3 shows its number followed by -3. The link still passes only tbNo, so every
                // line of one document opens the same edit page.
                new StringField(grid, "单号", "tb_no_", 4).createText((record, html) -> {
                    String code = record.getString("tb_no_") + "-" + record.getInt("it_");
                    html.println(code);
                }).createUrl((record, url) -> {
                    url.setSite("TFrmExpenseNew.modify")
                            .putParam("tbNo", record.getString("tb_no_"));
                });
                new StringField(grid, "帐套简称", "cus_corp_name_", 4);
                new DateField(grid, "账单日期", "bill_date_");
                new RadioField(grid, "消费项目", "expense_project_", 4).add(ExpenserecordHEntity.ExpenseProjectEnum.values());
                // Only this grid has the subject_ column.
                new StringField(grid, "摘要", "subject_", 4);
                new DoubleField(grid, "积分", "integral_", 4).setFormat("0.##");
                new StringField(grid, "备注", "remark_", 6);
            }

            // 数据合计
            UIToolbar toolBar = page.getToolBar();
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            // Sums integral_ over dataOut as the period's reduced total.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("integral_").run();
            new StrongItem(new UIComponent(section2)).setName("本期减少").setValue(sr.getDouble("integral_"));
        }
        return page;
    }

    /**
     * 期末余额
     *
     * @return IPage
     */
    public IPage getEndAmount() {
        // Drill-down for the closing balance. It lists the points changes in the period, including
        // an opening-balance row whose tb_no_ is （期初余额）, with per-row added, reduced and closing
        // amounts.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCusExpenseReport", "客户平台费用汇总表");
        header.setPageTitle("期末余额");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询客户下所有帐套的积分变化明细");
        }
        // 获取客户、开始年月、截止年月
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusExpenseReport.getEndAmount")) {
            // Reads the same three parameter names as the other drill-downs, through this method's
            // own buffer.
            String cusCode = page.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                page.setMessage("客户为空，请重新进入此页面！");
            }
            String ymFrom = page.getValue(buff, "ymFrom");
            String ymEnd = page.getValue(buff, "ymEnd");

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.action("FrmCusExpenseReport.getEndAmount");

            DataRow searchCurrent = new DataRow();
            // Same widening as the other drill-downs: from the first day of the start month to the
            // last day of the end month.
            searchCurrent.setValue("ym_from_", new Datetime(ymFrom).toMonthBof().toFastDate());
            searchCurrent.setValue("ym_end_", new Datetime(ymEnd).toMonthEof().toFastDate());
            searchCurrent.setValue("cus_code_", cusCode);
            EntityQuery.findOne(this, CusInfoEntity.class, cusCode).ifPresent(t -> searchCurrent.setValue("cus_code__name", t.getShortName_()));
            search.dataRow(searchCurrent);
            search.strict(false);
            search.templateId("FrmCusExpenseReport_getEndAmount_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange("日期范围", "ym_from_", "ym_end_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(style.getString("客户简称", "cus_code__name").readonly(true)).display(0);
            search.addBlock(style.getHiddenField("客户编号", "cus_code_")).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 数据查询
            ServiceSign svr = AdminServices.SvrCusExpenseReport.getEndAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                // SsrChunkStyleCommon supplies custom-string blocks whose suppliers return
                // ready-made text or anchor HTML for each card.
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(styleCommon.getCustomString("单据编号", "tb_no_", () -> {
                        // The opening-balance row is shown as plain text without a link. Every
                        // other row gets an anchor to the expense edit page.
                        if (dataOut.getString("tb_no_").equals("（期初余额）")) {
                            return "（期初余额）";
                        }
                        UIA a = new UIA(null);
                        a.setHref(UrlRecord.builder("TFrmExpenseNew.modify")
                                .put("tbNo", dataOut.getString("tb_no_"))
                                .build().getUrl());
                        // it_ is appended only when the row has a value for it. A row with it_ 2
                        // shows its number followed by -2, and otherwise the bare number is shown.
                        a.setText(dataOut.getString("tb_no_") + (dataOut.current().hasValue("it_") ? "-" + dataOut.getInt("it_") : ""));
                        return a.toString();
                    }));
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(style1.getString2("帐套简称", "cus_corp_name_"));
                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(style1.getString2("账单日期", "bill_date_"));
                    // Shows the enum constant's name for expense_project_ when the row has one,
                    // and an empty string otherwise.
                    block3.slot1(styleCommon.getCustomString("消费项目", "expense_project_", () -> {
                        if (dataOut.current().hasValue("expense_project_")) {
                            return dataOut.getEnum("expense_project_", ExpenserecordHEntity.ExpenseProjectEnum.class).name();
                        }
                        return "";
                    }));
                    // The opening and closing balances each get a VuiBlock1201, while the added
                    // and reduced pair shares one VuiBlock2201.
                    VuiBlock1201 block7 = new VuiBlock1201(chunk);
                    block7.slot0(style1.getNumber("期初余额", "init_amount_").formatStyle("0.##"));
                    VuiBlock2201 block4 = new VuiBlock2201(chunk);
                    block4.slot0(style1.getNumber("本期增加", "add_amount_").formatStyle("0.##"));
                    block4.slot1(style1.getNumber("本期减少", "finish_amount_").formatStyle("0.##"));
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(style1.getNumber("期末余额", "end_amount_").formatStyle("0.##"));
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style1.getRowString2("备注", "remark_"));
                }
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                // Same rule as the phone card, using the record passed to the lambda: the
                // opening-balance row prints plain text, and every other row prints an anchor with
                // the optional -it_ suffix.
                new StringField(grid, "单号", "tb_no_", 4).createText((record, html) -> {
                    if (record.getString("tb_no_").equals("（期初余额）")) {
                        html.println("（期初余额）");
                    } else {
                        UIA a = new UIA(null);
                        a.setHref(UrlRecord.builder("TFrmExpenseNew.modify")
                                .put("tbNo", record.getString("tb_no_"))
                                .build().getUrl());
                        a.setText(record.getString("tb_no_") + (record.hasValue("it_") ? "-" + record.getInt("it_") : ""));
                        html.println(a.toString());
                    }
                }).setAlign("center");
                new StringField(grid, "帐套简称", "cus_corp_name_", 4);
                new DateField(grid, "账单日期", "bill_date_");
                // Prints the enum name of expense_project_ read from dataOut's current row, or an
                // empty line when that row has no value.
                new StringField(grid, "消费项目", "expense_project_", 4).createText((record, html) -> {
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

            // 数据合计
            UIToolbar toolBar = page.getToolBar();
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            // Only the added and reduced columns are summed here. The opening and closing totals
            // below come from dataOut's head rather than from adding up the per-row init_amount_
            // and end_amount_ values.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("add_amount_", "finish_amount_").run();
            new StrongItem(new UIComponent(section2)).setName("期初余额").setValue(dataOut.head().getDouble("init_amount_"));
            new StrongItem(new UIComponent(section2)).setName("本期增加").setValue(sr.getDouble("add_amount_"));
            new StrongItem(new UIComponent(section2)).setName("本期减少").setValue(sr.getDouble("finish_amount_"));
            new StrongItem(new UIComponent(section2)).setName("期末余额").setValue(dataOut.head().getDouble("end_amount_"));
        }
        return page;
    }

    /**
     * 导出表单
     */
    public IPage export() throws WorkingException {
        // Queues an Excel export under the name FrmCusExpenseReport with the head value original
        // set to the ordinal of Original.CSP. The summary page's export link supplies the service
        // and exportKey parameters, and a WorkingException from the queue propagates to the
        // caller.
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("FrmCusExpenseReport", "FrmCusExpenseReport.export");
    }

    /**
     * Passes funcId straight to callDefault from the parent form and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
