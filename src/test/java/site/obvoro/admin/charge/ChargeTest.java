/*
 * Exercises the platform charging admin end to end against a corp created fresh for each test:
 * charge standards, expense and payment registration with examination, bills, reports, and expense
 * documents. Pages are driven through the get and postForm helpers of WebTestBase. Results are
 * checked in three ways: by scraping the first message element of the returned HTML, by reading
 * tables directly, and by calling services with the admin handle. Money steps are checked against
 * the stored corp balance, so each test relies on starting from a balance of zero. Several posts
 * name no corp and only work after a preceding GET has opened the matching page.
 */
package site.obvoro.admin.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.WebSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

/**
 * 平台收费：收费标准、消费与缴费的登记与审核，经程序的表单
 */
class ChargeTest extends WebTestBase {
    /**
     * Set anew before each test by setUp, so no record, standard or balance is shared between
     * tests.
     */
    private String corpNo;

    /**
     * Builds a handle for service calls made outside the HTTP session, acting as user admin of
     * corp 000000. The lambda closes over one session, so every call through a returned handle
     * sees the same properties.
     */
    static IHandle admin() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        return () -> session;
    }

    /** 新开一个帐套并以管理员登录 */
    String newCorp() throws Exception {
        // Creates the corp through the remote service with Status_ 2 and reads the new CorpNo_
        // from the head of the returned data.
        String corpNo = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "收费测试", "Name_",
                "收费测试有限公司", "Status_", 2)).dataOut().head().getString("CorpNo_");
        // A 302 redirect is taken as a successful sign-in; the HTTP session then belongs to admin
        // for the rest of the test.
        assertEquals(302, signIn("admin", "admin123").statusCode());
        return corpNo;
    }

    /**
     * Reads Balance_ of the first matching row; each balance assertion in this class goes through
     * this read of s_ourinfo.
     */
    static double balance(String corpNo) {
        return new ParamQuery("select Balance_ from s_ourinfo where CorpNo_=?", corpNo).open().getDouble("Balance_");
    }

    /**
     * Returns the text after the first `class="message">` up to the next '<', and "" when there is
     * no such marker. The offset 16 is the length of that marker, so `<p class="message">保存成功</p>`
     * yields 保存成功.
     */
    static String message(String body) {
        int start = body.indexOf("class=\"message\">");
        return start < 0 ? "" : body.substring(start + 16, body.indexOf('<', start + 16));
    }

    /** 提交页面 page 上的导出链接 */
    String export(String page) throws Exception {
        // Matches the first href that points at an export action with a service parameter. Group 1
        // is the relative URL, whose HTML-escaped &amp; separators are restored before it is
        // requested.
        Matcher link = Pattern.compile("href=\"(\\w+\\.export\\w*\\?service=[^\"]+)\"").matcher(page);
        // Passing the page as the failure message prints the whole HTML when no export link is
        // present.
        assertTrue(link.find(), page);
        return get(link.group(1).replace("&amp;", "&")).body();
    }

    /**
     * Gives every test its own corp, so totals such as InitAmount_ 0 and the zero balances
     * asserted below hold regardless of test order.
     */
    @BeforeEach
    void setUp() throws Exception {
        corpNo = newCorp();
    }

    @Test
    void chargeStandardsAreRegisteredChangedAndDeleted() throws Exception {
        get("TFrmCharges.append?corpNo=" + corpNo);
        assertEquals("保存成功", message(postForm("TFrmCharges.append", "opera", "append", "StartYM_", "202601",
                "PayStandard_", "1100").body()));
        assertEquals("保存成功", message(postForm("TFrmCharges.append", "opera", "append", "StartYM_", "202701",
                "PayStandard_", "800").body()));
        // An empty PayStandard_ is rejected with a message naming the field, which is why 202801
        // must be missing from the list below.
        assertTrue(message(postForm("TFrmCharges.append", "opera", "append", "StartYM_", "202801", "PayStandard_", "")
                .body()).contains("应缴标准"));
        String list = get("TFrmCharges.list?corpNo=" + corpNo).body();
        assertTrue(list.contains("202601") && list.contains("202701") && !list.contains("202801"), list);
        // The phone layout renders each standard as a labelled card, checked here for the 202701
        // start month and the 1100 amount.
        String cards = get("TFrmCharges.list?device=phone&corpNo=" + corpNo).body();
        assertTrue(cards.contains("<label>起始年月</label><em>202701</em>") && cards.contains("1100"), cards);
        get("TFrmCharges.list?device=pc");

        // The record at index 1 must be the 202701 standard: after it is modified and deleted,
        // 202601 is still expected in the list.
        DataSet standards = AdminServices.TAppCharge.Standard2.callLocal(admin(), DataRow.of("CorpNo_", corpNo)).dataOut();
        String uid = standards.records().get(1).getString("UID_");
        get(String.format("TFrmCharges.modify?corpNo=%s&uid=%s", corpNo, uid));
        // The modify post also carries no uid; it acts on the standard opened by the preceding
        // GET.
        assertEquals("保存成功", message(postForm("TFrmCharges.modify", "opera", "modify", "StartYM_", "202702",
                "PayStandard_", "900", "Remark_", "调整").body()));
        assertTrue(get("TFrmCharges.list?corpNo=" + corpNo).body().contains("202702"));

        get(String.format("TFrmCharges.delete?corpNo=%s&uid=%s", corpNo, uid));
        String after = get("TFrmCharges.list?corpNo=" + corpNo).body();
        assertEquals("删除成功", message(after));
        assertTrue(!after.contains("202702") && after.contains("202601"));
        // Creates an expense document for the corp so the search page can be checked for a link
        // carrying its tbNo, in both the pc and phone layouts.
        String tbNo = AdminServices.SvrExpenseNew.append.callLocal(admin(), DataRow.of("cus_corp_no_", corpNo)).dataOut().head()
                .getString("tb_no_");
        assertTrue(get("TFrmCharges?submit=1&SearchText_=" + corpNo).body().contains("tbNo=" + tbNo));
        assertTrue(get("TFrmCharges?device=phone&submit=1&SearchText_=" + corpNo).body().contains("TFrmExpenseNew.modify?tbNo=" + tbNo));
    }

    @Test
    void autoChargesRegistersThreeStandardsAYearApartFromTheOpeningMonth() throws Exception {
        get("TFrmCharges.list?corpNo=" + corpNo);
        get("TFrmCharges.autoCharges");
        String list = get("TFrmCharges.list").body();
        assertEquals("自动生成收费标准成功", message(list));
        // The last expected start month is 24 months after the first day of the current month. For
        // example, March 2026 gives 202603 as the first month and 202803 as the last.
        String last = new FastDate().toMonthBof().inc(cn.cerc.db.core.Datetime.DateType.Month, 24).getYearMonth();
        assertTrue(list.contains(new FastDate().getYearMonth()) && list.contains(last) && list.contains(">500<"), list);
    }

    @Test
    void examinedExpenseLowersBalanceOnceAndCancelGivesItBack() throws Exception {
        assertEquals("保存成功！", message(postForm("TFrmExpense.append?corpNo=" + corpNo, "opera", "append", "CorpNo_",
                corpNo, "ExpenseProject_", "0", "ExpenseTcoin_", "250", "Remark_", "平台使用费").body()));
        // An empty ExpenseTcoin_ is refused, so the corp keeps only the one expense saved above.
        assertEquals("消费金额不允许为空！", message(postForm("TFrmExpense.append?corpNo=" + corpNo, "opera", "append",
                "CorpNo_", corpNo, "ExpenseProject_", "0", "ExpenseTcoin_", "").body()));
        assertTrue(get("TFrmExpense.list?corpNo=" + corpNo).body().contains("平台使用费"));

        // Takes the UID of the first expense row, which is the only one because the second append
        // was refused.
        String uid = new ParamQuery("select UID_ from s_expense_record where CorpNo_=?", corpNo).open().getString("UID_");
        // Changes the amount from 250 to 300 before examination, so the balance checks below prove
        // the modified amount is the one deducted.
        assertEquals("保存成功！", message(postForm(String.format("TFrmExpense.modify?corpNo=%s&uid=%s", corpNo, uid), "opera",
                "modify", "CorpNo_", corpNo, "ExpenseProject_", "0", "ExpenseTcoin_", "300", "Remark_", "平台使用费").body()));
        // The same examine URL is requested twice. The second request must report the record as
        // already examined and leave the balance at -300, not -600.
        String examine = String.format("TFrmExpenseExamine.examine?corpNo=%s&uid=%s", corpNo, uid);
        get(examine);
        assertEquals("消费审核成功！", message(get("TFrmExpenseExamine").body()));
        assertEquals(-300, balance(corpNo));
        get(examine);
        assertTrue(message(get("TFrmExpenseExamine").body()).contains("已审核"));
        assertEquals(-300, balance(corpNo));

        get(String.format("TFrmExpenseExamine.cancel?corpNo=%s&uid=%s", corpNo, uid));
        assertEquals("消费登记作废成功！", message(get("TFrmExpenseExamine").body()));
        assertEquals(0, balance(corpNo));
    }

    @Test
    void examinedPaymentRaisesBalanceAndNeedsRemarkWhenAmountsDiffer() throws Exception {
        String append = "TFrmInsteadPay.append?corpNo=" + corpNo;
        // A non-numeric PayMoney_ is rejected with an error message.
        assertEquals("缴费金额填写有误，请核对后在保存", message(postForm(append, "opera", "modify", "PayDate_", "2026-12-01",
                "PayMoney_", "五百", "PayTcoin_", "500", "PayType_", "0").body()));
        // The response is ignored; success is read from the message on the list page fetched next.
        postForm(append, "opera", "modify", "PayDate_", "2026-12-01", "PayMoney_", "500", "PayTcoin_", "600", "PayType_",
                "0", "Remark_", "转账");
        assertEquals("缴费登记成功！", message(get("TFrmInsteadPay.list?corpNo=" + corpNo).body()));

        String uid = new ParamQuery("select UID_ from s_pay_record where CorpNo_=?", corpNo).open().getString("UID_");
        String examine = String.format("TFrmPayExamine.examine?corpNo=%s&uid=%s", corpNo, uid);
        // When PayMoney_ and PayTcoin_ differ, examination without a remark is refused and the
        // balance must stay 0.
        assertEquals("金额不相等时必须填写备注！", message(postForm(examine, "opera", "modify", "PayMoney_", "500",
                "PayTcoin_", "600", "Remark_", "").body()));
        assertEquals(0, balance(corpNo));
        postForm(examine, "opera", "modify", "PayMoney_", "500", "PayTcoin_", "600", "Remark_", "赠送 100");
        assertEquals("【收费测试】审核成功！", message(get("TFrmPayExamine").body()));
        // The balance rises by PayTcoin_ (600), not by PayMoney_ (500).
        assertEquals(600, balance(corpNo));
        // Once examined, the payment record can no longer be modified.
        assertTrue(message(postForm(String.format("TFrmInsteadPay.modify?corpNo=%s&uid=%s", corpNo, uid), "opera",
                "modify", "PayDate_", "2026-12-01", "PayMoney_", "1", "PayTcoin_", "1", "PayType_", "0").body())
                .contains("不能修改"));

        get(String.format("TFrmPayExamine.cancel?corpNo=%s&uid=%s", corpNo, uid));
        assertEquals("缴费记录作废成功！", message(get("TFrmPayExamine").body()));
        assertEquals(0, balance(corpNo));

        // Builds a one-row adjustment of -40 with a remark. After the call the balance is -40, and
        // the month's pay detail lists the remark under the other category, not the app store
        // category.
        DataSet adjust = new DataSet();
        adjust.append().setValue("CorpNo_", corpNo).setValue("Tcoin_", "-40").setValue("Remark_", "补扣");
        assertTrue(AdminServices.TAppCharge.accountAdjustment.callLocal(admin(), adjust).dataOut().getBoolean("success"));
        assertEquals(-40, balance(corpNo));
        String adjusted = get(String.format("FrmExpenseReport.payDetail?corpNo=%s&ym=%s", corpNo, new FastDate().getYearMonth()))
                .body();
        assertTrue(adjusted.contains("补扣") && adjusted.contains("其他") && !adjusted.contains("应用商店"), adjusted);
    }

    /**
     * The month's figures are built so that InitAmount_ 0 + InAmount_ 500 - OutAmount_ 200 gives
     * EndAmount_ 300. The 200 is the examined 120 plus 80. The 999 expense, which is never
     * examined and has no project, must be left out of every total and detail.
     */
    @Test
    void billsAndReportSumTheExaminedPaymentsAndExpensesOfTheMonth() throws Exception {
        String today = new FastDate().getDate();
        String ym = new FastDate().getYearMonth();
        assertTrue(AdminServices.TAppCharge.Append.callLocal(admin(), DataRow.of("CorpNo_", corpNo, "PayDate_", today,
                "PayMoney_", "500", "PayTcoin_", "500", "PayType_", "0")).isOk());
        String payUid = new ParamQuery("select UID_ from s_pay_record where CorpNo_=?", corpNo).open().getString("UID_");
        // Setting Status_ to 1 through Modify stands in as the examination of the 500 payment.
        assertTrue(AdminServices.TAppCharge.Modify.callLocal(admin(), DataRow.of("UID_", payUid, "Status_", 1)).isOk());
        for (String amount : new String[] { "120", "80" }) {
            assertTrue(AdminServices.TAppCharge.ExpenseAppend.callLocal(admin(), DataRow.of("CorpNo_", corpNo,
                    "ExpenseProject_", 0, "ExpenseTcoin_", amount)).isOk());
        }
        DataSet expenses = new ParamQuery("select UID_ from s_expense_record where CorpNo_=?", corpNo).open();
        // The first two rows are the 120 and 80 expenses; the 999 expense is appended only after
        // both are examined.
        AdminServices.TAppCharge.ExpenseExamine.callLocal(admin(), DataRow.of("UID_", expenses.records().get(0).getString("UID_")));
        AdminServices.TAppCharge.ExpenseExamine.callLocal(admin(), DataRow.of("UID_", expenses.records().get(1).getString("UID_")));
        AdminServices.TAppCharge.ExpenseAppend.callLocal(admin(), DataRow.of("CorpNo_", corpNo, "ExpenseTcoin_", "999"));

        DataRow bill = AdminServices.TAppCharge.serviceBill.callLocal(admin(), DataRow.of("CorpNo_", corpNo, "YM_", ym))
                .dataOut().current();
        assertEquals(0, bill.getDouble("InitAmount_"));
        assertEquals(500, bill.getDouble("InAmount_"));
        assertEquals(200, bill.getDouble("OutAmount_"));
        assertEquals(300, bill.getDouble("EndAmount_"));
        assertEquals(300, balance(corpNo));
        String detail = get(String.format("TFrmBillS.detailS?corpNo=%s&checkoutym=%s", corpNo, ym)).body();
        assertTrue(detail.contains("120") && detail.contains("80") && !detail.contains("999"), detail);

        DataRow report = AdminServices.SvrExpenseReport.search.callLocal(admin(), DataRow.of("SearchText_", corpNo,
                "TBDate_From", new FastDate().toMonthBof().getDate(), "TBDate_To", today)).dataOut().current();
        assertEquals(500, report.getDouble("PayTcoin_"));
        assertEquals(200, report.getDouble("Tcoin"));
        // Some report pages take the month dashed, so 202603 becomes 2026-03.
        String dashYm = ym.substring(0, 4) + "-" + ym.substring(4);
        assertTrue(get("FrmExpenseReport?submit=1&SearchText_=" + corpNo).body().contains("payDetail?corpNo=" + corpNo));
        String spent = get(String.format("FrmExpenseReport.expenseDetail?corpNo=%s&ym=%s", corpNo, dashYm)).body();
        assertTrue(spent.contains(">120<") && spent.contains(">80<") && !spent.contains("999"), spent);
        assertTrue(get(String.format("FrmExpenseReport.payDetail?corpNo=%s&ym=%s", corpNo, dashYm)).body().contains(">500<"));
        String bills = get("TFrmBillS?submit=1&SearchText_=" + corpNo).body();
        assertTrue(bills.contains(">500<") && bills.contains(">300<") && export(bills).contains("导出任务已提交"), bills);
        assertTrue(get("TFrmBillS.checkDetail?corpNo=" + corpNo).body().contains(">300<"));
        String history = get(String.format("TFrmBillS.searchDetail?corpNo=%s&checkoutym=%s", corpNo, ym)).body();
        assertTrue(history.contains(">120<") && history.contains(">500<") && !history.contains("999"), history);
        // Inserts an ordered menu row for the corp so that getOrderMenu has an entry to list for
        // this month.
        new ParamQuery("insert into s_menu_order (CorpNo_,MenuCode_,AppUser_,AppDate_) values (?,'TSchVIPPayTB','admin',now())",
                corpNo).execute();
        assertTrue(get(String.format("TFrmBillS.getOrderMenu?ym=%s&corpNo=%s", ym, corpNo)).body().contains("藤币消费查询"));
        // Zeroes the stored balance so that backCount is shown to recompute it from the records,
        // giving 300 again.
        new ParamQuery("update s_ourinfo set Balance_=0 where CorpNo_=?", corpNo).execute();
        postForm("TFrmBillS.backCount", "checkboxName", corpNo);
        assertEquals(300, balance(corpNo));

        // Adds an 1100 standard starting next month. The receivables search reports it as
        // expense_amount1_, and the payment-urge page for that date lists the corp.
        String next = new FastDate().toMonthBof().inc(cn.cerc.db.core.Datetime.DateType.Month, 1).getYearMonth();
        AdminServices.TAppCharge.ChargesAppend.callLocal(admin(), DataRow.of("CorpNo_", corpNo, "StartYM_", next,
                "PayStandard_", "1100"));
        DataRow receive = AdminServices.SvrExpenseReceive.search.callLocal(admin(), DataRow.of("ym_", ym, "obj_code_",
                corpNo)).dataOut().current();
        assertEquals(500, receive.getDouble("add_amount_"));
        assertEquals(200, receive.getDouble("finish_amount_"));
        assertEquals(300, receive.getDouble("end_amount_"));
        assertEquals(1100, receive.getDouble("expense_amount1_"));
        assertTrue(get("FrmExpenseReceive?submit=1&obj_code_=" + corpNo).body().contains("corpNo=" + corpNo));
        String urge = get("TFrmBillS.urgePayment?submit=1&PaymentDate_=" + next).body();
        assertTrue(urge.contains("checkDetail?corpNo=" + corpNo) && export(urge).contains("导出任务已提交"), urge);

        // 帐套自己的管理员：平台使用账单与缴费管理
        new ParamQuery("insert into s_userinfo (CorpNo_,Code_,Name_,Password_,RoleCode_,SuperUser_,Enabled_) values (?,?,?,?,?,0,1)",
                corpNo, "u" + corpNo, "帐套管理员", MD5.get("pw" + corpNo), "SysAdmin").execute();
        assertEquals(302, signIn("u" + corpNo, "pw" + corpNo).statusCode());
        String clientBill = get("TFrmBillC").body();
        assertTrue(clientBill.contains(">500<") && clientBill.contains(">300<"), clientBill);
        String clientDetail = get(String.format("TFrmBillC.detailC?corpNo=%s&checkoutYM=%s", corpNo, ym)).body();
        assertTrue(clientDetail.contains(">120<") && !clientDetail.contains("999"), clientDetail);
        assertTrue(get("TFrmBillC.getOrderMenu?ym=" + ym).body().contains("藤币消费查询"));
        assertTrue(get("TFrmPayment").body().contains(">500<"));
        // The WeChat collection action redirects. The path is cut from the Location header
        // starting at TFrmPayment so it can be requested relative to the base URL.
        String collet = get("TFrmPayment.collet_wexin").headers().firstValue("location").orElse("");
        assertTrue(get(collet.substring(collet.indexOf("TFrmPayment"))).body().contains("wechat_collet.png"), collet);
    }
    @Test
    void expenseDocumentIsRegisteredWithTwoLinesChangedAndMadeEffective() throws Exception {
        // Appending a document redirects to its modify page; the number is taken after tbNo=,
        // whose length is 5, and must begin with BY.
        String location = get("TFrmExpenseNew.append?cusCorpNo=" + corpNo).headers().firstValue("location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        assertTrue(tbNo.startsWith("BY"), location);
        // Adds a finished 120 line with 0 points and an unfinished 30 line with 5 points.
        postForm("TFrmExpenseNew.appendBody", "tbNo", tbNo, "billDate", "2026-01-05", "subject", "一月使用费", "amount", "120",
                "integral", "0", "finish", "true", "remark", "");
        postForm("TFrmExpenseNew.appendBody", "tbNo", tbNo, "billDate", "2026-01-06", "subject", "短信包", "amount", "30",
                "integral", "5", "finish", "false", "remark", "");
        String page = get("TFrmExpenseNew.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("一月使用费") && page.contains("短信包") && page.contains("添加成功！"), page);

        DataSet data = new DataSet();
        data.head().setValue("tb_no_", tbNo).setValue("remark_", "已核对");
        data.append().setValue("it_", 2).setValue("bill_date_", "2026-01-06").setValue("subject_", "短信包")
                .setValue("amount_", 50).setValue("integral_", 5).setValue("finish_", false).setValue("remark_", "");
        assertTrue(postForm("TFrmExpenseNew.saveData", "data", data.json()).body().contains("修改成功！"));
        String list = get("TFrmExpenseNew?cus_corp_no_=" + corpNo + "&tb_date_from=2000-01-01&tb_date_to=2099-12-31&status_=-2"
                + "&submit=1").body();
        assertTrue(list.contains(tbNo) && list.contains("170") && list.contains("已核对"), list);

        assertTrue(postForm("TFrmExpenseNew.modify", "tbNo", tbNo, "status", "1").body().contains("单据生效成功！"));
        assertTrue(postForm("TFrmExpenseNew.saveData", "data", data.json()).body().contains("已生效，不允许修改"));
        assertTrue(get(String.format("TFrmExpenseNew.deleteBody?tbNo=%s&it=1", tbNo)).body().contains("删除失败"));

        String ym = new FastDate().getYearMonth();
        // Moves the head and line dates to today so the document falls into the current month's
        // report.
        new ParamQuery("update s_expenserecord_h set tb_date_=? where tb_no_=?", new FastDate(), tbNo).execute();
        new ParamQuery("update s_expenserecord_b set bill_date_=? where tb_no_=?", new FastDate(), tbNo).execute();
        String report = get(String.format("FrmBillSNew?submit=1&ym_=%s&obj_code_=%s&status_=", ym, corpNo)).body();
        DataRow row = AdminServices.SvrBillSNew.search.callLocal(admin(), DataRow.of("ym_", ym, "obj_code_", corpNo))
                .dataOut().current();
        // The report sums points, not amounts: 0 + 5 added, 0 finished (the finished line has 0
        // points), and 5 at the end.
        assertEquals(5, row.getDouble("add_amount_"));
        assertEquals(0, row.getDouble("finish_amount_"));
        assertEquals(5, row.getDouble("end_amount_"));
        assertTrue(report.contains("FrmCorpExpenseReport.getAddAmount?objCode=" + corpNo) && export(report).contains("导出任务已提交"),
                report);
    }

    /** 帐套 corpNo 日期为 date 的已生效平台费用单，明细为 {积分, 已消费否} 各笔 */
    static String effectiveDocument(String corpNo, String date, Object[]... lines) {
        String tbNo = AdminServices.SvrExpenseNew.append.callLocal(admin(), DataRow.of("cus_corp_no_", corpNo)).dataOut()
                .head().getString("tb_no_");
        DataSet data = new DataSet();
        data.head().setValue("tb_no_", tbNo).setValue("tb_date_", date);
        for (Object[] line : lines)
            data.append().setValue("bill_date_", date).setValue("subject_", "积分" + line[0]).setValue("integral_", line[0])
                    .setValue("finish_", line[1]);
        assertTrue(AdminServices.SvrExpenseNew.modify.callLocal(admin(), data).isOk());
        assertTrue(AdminServices.SvrExpenseNew.updateStatus.callLocal(admin(), DataRow.of("tb_no_", tbNo, "status_", 1)).isOk());
        return tbNo;
    }

    @Test
    void corpAndCustomerReportsSumAddedFinishedAndEndAmounts() throws Exception {
        FastDate today = new FastDate();
        String ym = today.getYearMonth();
        // The first day of the previous month holds 30 unfinished points, which appear as this
        // month's opening amount.
        effectiveDocument(corpNo, today.toMonthBof().inc(cn.cerc.db.core.Datetime.DateType.Month, -1).toString(),
                new Object[] { 30, false });
        // The current month adds 100 finished and 40 unfinished points. This gives 30 + 140 - 100
        // = 70 at the end.
        String tbNo = effectiveDocument(corpNo, today.toString(), new Object[] { 100, true }, new Object[] { 40, false });
        DataRow row = AdminServices.SvrCorpExpenseReport.search.callLocal(admin(), DataRow.of("ym_from_", ym, "ym_end_", ym,
                "obj_code_", corpNo)).dataOut().current();
        assertEquals(30, row.getDouble("init_amount_"));
        assertEquals(140, row.getDouble("add_amount_"));
        assertEquals(100, row.getDouble("finish_amount_"));
        assertEquals(70, row.getDouble("end_amount_"));
        // Filtering on an end_amount_ of -1 must return no row for this corp, whose end amount is
        // 70.
        assertTrue(AdminServices.SvrCorpExpenseReport.search.callLocal(admin(), DataRow.of("ym_from_", ym, "ym_end_", ym,
                "obj_code_", corpNo, "end_amount_", "-1")).dataOut().eof());

        String report = get(String.format("FrmCorpExpenseReport?submit=1&ym_from_=%s&ym_end_=%s&search_text_=%s&status_=", ym,
                ym, corpNo)).body();
        assertTrue(report.contains("70.00") && report.contains("FrmCorpExpenseReport.getEndAmount?objCode=" + corpNo), report);
        String detail = String.format("?objCode=%s&ymFrom=%s&ymEnd=%s", corpNo, ym, ym);
        assertTrue(get("FrmCorpExpenseReport.getAddAmount" + detail).body().contains(tbNo));
        assertTrue(get("FrmCorpExpenseReport.getFinishAmount" + detail).body().contains(tbNo + "-1"));
        String end = get("FrmCorpExpenseReport.getEndAmount" + detail).body();
        assertTrue(end.contains("（期初余额）") && end.contains(tbNo + "-1") && end.contains(">70<"), end);
        assertTrue(export(report).contains("导出任务已提交"));

        String cusCode = "C" + corpNo;
        // Creates a customer under corp 000000 and makes it the owner of the test corp, so the
        // customer report aggregates the same 70.
        new ParamQuery("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,AppDate_) values ('000000',?,'费用客户','费用客户公司',now())",
                cusCode).execute();
        new ParamQuery("update s_ourinfo set OwnerCusCode_=? where CorpNo_=?", cusCode, corpNo).execute();
        DataRow cus = AdminServices.SvrCusExpenseReport.search.callLocal(admin(), DataRow.of("ym_from_", ym, "ym_end_", ym,
                "cus_code_", cusCode)).dataOut().current();
        assertEquals("费用客户", cus.getString("cus_name_"));
        assertEquals(70, cus.getDouble("end_amount_"));
        String cusReport = get(String.format("FrmCusExpenseReport?submit=1&ym_from_=%s&ym_end_=%s&cus_code_=%s", ym, ym,
                cusCode)).body();
        assertTrue(cusReport.contains("费用客户") && export(cusReport).contains("导出任务已提交"), cusReport);
        String cusDetail = String.format("?cusCode=%s&ymFrom=%s&ymEnd=%s", cusCode, ym, ym);
        assertTrue(get("FrmCusExpenseReport.getAddAmount" + cusDetail).body().contains("费用客户"));
        assertTrue(get("FrmCusExpenseReport.getFinishAmount" + cusDetail).body().contains(tbNo + "-1"));
        assertTrue(get("FrmCusExpenseReport.getEndAmount" + cusDetail).body().contains(">70<"));
    }

    @Test
    void autoChargingMakesOneEffectiveDocumentAMonthFromTheStandard() throws Exception {
        String ym = new FastDate().getYearMonth();
        // Without a standard covering the current month, automatic charging reports that none
        // applies.
        assertTrue(get("TFrmExpenseNew.auto?corp=" + corpNo).body().contains("没有 " + ym + " 适用的收费标准"));
        AdminServices.TAppCharge.ChargesAppend.callLocal(admin(), DataRow.of("CorpNo_", corpNo, "StartYM_", "202601",
                "PayStandard_", "1100", "Tcoin_", "90"));
        // A standard from 202601 with Tcoin_ 90 allows the bill. A repeat call must report the
        // month as already generated instead of creating a second document.
        assertEquals("自动生成账单成功", get("TFrmExpenseNew.auto?corp=" + corpNo).body());
        assertTrue(get("TFrmExpenseNew.auto?corp=" + corpNo).body().contains("已生成 " + ym));
        DataSet doc = new ParamQuery("select * from s_expenserecord_h where cus_corp_no_=?", corpNo).open();
        assertEquals(1, doc.size());
        assertEquals(1, doc.getInt("status_"));
        assertEquals(1100, doc.getDouble("amount_"));
        assertEquals("202601", doc.getString("expense_standard_ym_"));
        // The standard used for billing is marked Final_.
        assertTrue(new ParamQuery("select Final_ from s_charge_standard where CorpNo_=?", corpNo).open().getBoolean("Final_"));
        DataRow row = AdminServices.SvrCorpExpenseReport.search.callLocal(admin(), DataRow.of("ym_from_", ym, "ym_end_", ym,
                "obj_code_", corpNo)).dataOut().current();
        // The generated document counts the standard's Tcoin_ of 90 as finished for the month.
        assertEquals(90, row.getDouble("finish_amount_"));
    }
}
