/*
 * Serves three linked admin pages for platform-usage bills: a monthly summary grid, a detail view
 * for one company and month, and an app-store order list for one month. The summary page reads a
 * year-month from its search form, calls clientBill, and links each row to detailC with that row's
 * corp number and month. detailC calls clientBill again for a single bill record, then fetches
 * payment and expense rows for that month's date range and merges them into one grid, where
 * project 4 rows link to getOrderMenu with their month. Each page reads its inputs through a
 * per-user MemoryBuffer keyed by its own page name. A failed remote call ends that page early,
 * showing the service's message.
 */
package site.obvoro.admin.charge;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring build a new form object on each lookup, so the page state set
 * during one request stays with that instance.
 */
@Webform(module = "McPlatformRental", name = "平台使用账单查询", group = MenuGroupEnum.管理报表)
@Permission("base.account.manage")
@Component
@Scope("prototype")
public class TFrmBillC extends CustomForm {

    /**
     * Builds the summary page: one row per bill month from clientBill, each with a link to its
     * detail page.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("账单查询");

        UIFooter footer = jspPage.getFooter();
        // The red footer note marks the feature as a trial run, and the same note is repeated in
        // the toolbar help below.
        new UIText(footer).setText("<font color='red'>该功能试运行</font>");

        // The buffer is keyed by user code and "TFrmBillC", so a user's last search belongs to
        // them and this page; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBillC")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmBillC")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // The template id becomes "TFrmBillC_execute_search", derived from the class name, so
            // renaming the class changes which saved form layout is used.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("账单年月", "SearchText_")
                            .dialog(DialogConfig.showYMDialog()).autofocus(true)));
            // The current year-month is put in before loadConfig and readAll, so it is the
            // starting value that request or buffered input can then replace.
            search.dataRow().setValue("SearchText_", new FastDate().getYearMonth());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");


            // The chosen month goes to the service under the single key "search"; detailC calls
            // the same service with different keys.
            ServiceSign svr = AdminServices.TAppCharge.clientBill.callRemote(new CenterToken(this),
                    DataRow.of("search", search.dataRow().getString("SearchText_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The grid is bound directly to the service result, so column field names must match
            // the service's output names.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "账单年月", "CheckOutYM_", 4);
            DoubleField col2 = new DoubleField(grid, "期初", "InitAmount_", 4);
            DoubleField col3 = new DoubleField(grid, "缴费", "InAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "消费", "OutAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "余额", "EndAmount_", 4);
            //详细
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setField("opera");
            opera.setShortName("");
            opera.setValue("详细");
            // Each row's link carries its own CorpNo_ and CheckOutYM_, which detailC reads back as
            // corpNo and checkoutYM.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBillC.detailC");
                url.putParam("corpNo", record.getString("CorpNo_"));
                url.putParam("checkoutYM", record.getString("CheckOutYM_"));
            });

            // Phones get an explicit three-line layout: index, month and link first, then the
            // amounts in two-column tables. Other clients keep the default column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            jspPage.add("grid", grid);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单查询");
            section1.addLine("<font color='red'>该功能试运行</font>");
        }

        return jspPage;
    }

    /**
     * Builds one company's bill for one month: a read-only header from clientBill above a grid
     * that combines payment and expense rows.
     */
    public IPage detailC() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillC", "账单查询");
        header.setPageTitle("账单明细查询");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBillC.detailC")) {
            // Both keys must match the parameter names set by the summary page's link; reading
            // through the buffer keyed "TFrmBillC.detailC" is what supplies them here.
            String corpNo = jspPage.getValue(buff, "corpNo");
            String checkoutYM = jspPage.getValue(buff, "checkoutYM");
            String fromDate = new Datetime(checkoutYM).toString();//获得这个月日期的第一天
            String toDate = new Datetime(checkoutYM).toMonthEof().toString();//获得这个月日期的最后一天
            // Sends CorpNo_ and YM_ rather than "search", and uses only the current record of the
            // result for the header below.
            ServiceSign svr = AdminServices.TAppCharge.clientBill.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", corpNo, "YM_", checkoutYM));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The header fields all read from this one record and are read-only, so the search
            // form only displays values here.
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

            // Called after every field is added, so that all of them are filled.
            search.readAll();
            //获取充值表
            DataRow dataIn1 = new DataRow();
            dataIn1.setValue("CorpNo", corpNo);
            dataIn1.setValue("FromDate", fromDate);
            dataIn1.setValue("ToDate", toDate);
            ServiceSign svr1 = AdminServices.TAppCharge.clientBillDetailP.callRemote(new CenterToken(this), dataIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            // A new DataSet holds both kinds of row. Payments are appended first and expenses
            // after, so rows are grouped by type rather than sorted by date.
            DataSet dataOut = new DataSet();
            while (ds1.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_",ds1.getString("CorpNo_"));
                dataOut.setValue("ShortName_",ds1.getString("ShortName_"));
                // Only the date part is kept, and the expense loop does the same. That lets the
                // grid show both kinds of row, and the link below read Date_ back.
                dataOut.setValue("Date_",ds1.getDatetime("PayDate_").getDate());
                dataOut.setValue("Project_",ds1.getString("PayProject_"));
                // Payment rows fill PayMoney_ and PayTcoin_ but leave ExpenseTcoin_ unset; expense
                // rows do the reverse, so each row shows amounts only in its own columns.
                dataOut.setValue("PayMoney_",ds1.getString("PayMoney_"));
                dataOut.setValue("PayTcoin_",ds1.getString("PayTcoin_"));
                dataOut.setValue("Remark_",ds1.getString("Remark_"));
                // Type_ is the only field that tells a payment row from an expense row once the
                // two are merged.
                dataOut.setValue("Type_","缴费");
            }

            //获取消费表
            DataRow dataIn2 = new DataRow();
            dataIn2.setValue("CorpNo", corpNo);
            dataIn2.setValue("FromDate", fromDate);
            dataIn2.setValue("ToDate", toDate);
            // Uses the same company and date range as the payment query, so both lists cover
            // exactly that month.
            ServiceSign svr2 = AdminServices.TAppCharge.clientBillDetailE.callRemote(new CenterToken(this), dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            DataSet ds2 = svr2.dataOut();
            while (ds2.fetch()) {
                dataOut.append();
                dataOut.setValue("CorpNo_",ds2.getString("CorpNo_"));
                dataOut.setValue("ShortName_",ds2.getString("ShortName_"));
                dataOut.setValue("Date_",ds2.getDatetime("ExpenseDate_").getDate());
                dataOut.setValue("Project_",ds2.getString("ExpenseProject_"));
                dataOut.setValue("ExpenseTcoin_",ds2.getString("ExpenseTcoin_"));
                dataOut.setValue("Remark_",ds2.getString("Remark_"));
                dataOut.setValue("Type_","消费");
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "明细类型", "Type_", 4);
            StringField col2 = new StringField(grid, "账单年月", "Date_", 4);
            // The option list comes from the values of TypeSet.getExpenseProject(). The same
            // column shows PayProject_ for payment rows, because both are copied into Project_.
            RadioField col3 = new RadioField(grid, "项目", "Project_", 4);
            col3.add(TypeSet.getExpenseProject().values().toArray(new String[0]));
                col3.createUrl((record, url) -> {
                    // Only rows whose Project_ is 4 get a link. Because payment and expense
                    // projects share this column, a payment row with project 4 is linked as well.
                    if (record.getInt("Project_")==4){
                        url.setTarget("TFrmBillC.getOrderMenu");
                        url.setSite("TFrmBillC.getOrderMenu");
                        //应用商店
                        url.putParam("ym", record.getDatetime("Date_").getYearMonth());
                    }
                });
            DoubleField col4 = new DoubleField(grid, "充值(藤币)", "PayTcoin_", 4);
            DoubleField col5 = new DoubleField(grid, "消费(藤币)", "ExpenseTcoin_", 4);
            DoubleField col6 = new DoubleField(grid, "金额(RMB)", "PayMoney_", 4);
            StringField col7 = new StringField(grid, "备注", "Remark_", 4);

            // The phone layout stacks the grid into four lines: index and date, then type and
            // project, then the two coin amounts, then money and remark.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("账单明细");
        }

        return jspPage;
    }

    /**
     * Lists app-store menu orders for one month and totals their prices in the toolbar.
     */
    public IPage getOrderMenu() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBillC", "账单查询");
        header.addLeftMenu("TFrmBillC.detailC", "账单明细查询");
        header.setPageTitle("应用商店订购明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBillC.getOrderMenu")) {
            jspPage.addScriptCode(html -> html.print("trPosition();"));

            // ym is the parameter set by the project 4 link in detailC and is read through this
            // page's own buffer.
            String ym = jspPage.getValue(buff, "ym");

            // Only the month is sent, with no corp number, so the result depends on what the
            // service returns for YM_ alone.
            ServiceSign svr = AdminServices.TAppCharge.getOrderMenu.callRemote(new CenterToken(this),
                    DataRow.of("YM_", ym));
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

            // On phones, the menu name sits next to the index, with price and order date in a
            // two-column table beneath.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("应用商店订购明细");
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds MenuPrice_ over every row of the result. For example, prices 10.5 and
            // 20 show a total of 30.5; an empty result sums no rows.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("MenuPrice_").run();
            new StrongItem(new UIComponent(section2))
                    .setName("菜单价格")
                    .setValue(sr.getDouble("MenuPrice_"));
        }
        return jspPage;
    }


    /**
     * Hands every function id to the base class's default dispatch unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
