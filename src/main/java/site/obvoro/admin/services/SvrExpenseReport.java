/*
 * Reports effective payments and expenses per corp. search unions the TAppCharge PAY and EXPENSE
 * tables restricted to Status_=1 and the date range, then groups the result by corp and month.
 * expenseDetail and payDetail pass renamed parameters on to TAppCharge.ExpenseSearch and
 * serviceBillDetailP.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 帐套消费统计：各帐套每月已生效的缴费（充值金额 PayMoney_、兑换藤币 PayTcoin_）与消费（Tcoin），及其明细
 */
@Component
public class SvrExpenseReport implements IService {

    /**
     * 日期 TBDate_From～TBDate_To 内各帐套各月（YM，yyyy-MM）的缴费与消费；条件 SearchText_、PaymentType_、Status_
     */
    @DataValidate(value = "TBDate_From", name = "起始日期")
    @DataValidate(value = "TBDate_To", name = "截止日期")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Payment rows carry 0 as Tcoin and expense rows carry 0 for both pay columns, so one sum
        // per column yields separate totals. union all keeps every row. The date pair is bound
        // twice, once per branch, and between includes both ends.
        ParamQuery query = new ParamQuery("select t.CorpNo_,o.ShortName_,o.PaymentType_,t.YM,sum(t.PayMoney_) as PayMoney_,"
                + "sum(t.PayTcoin_) as PayTcoin_,sum(t.Tcoin) as Tcoin from ("
                + "select CorpNo_,date_format(PayDate_,'%Y-%m') as YM,PayMoney_,PayTcoin_,0 as Tcoin from " + TAppCharge.PAY
                + " where Status_=1 and PayDate_ between ? and ?"
                + " union all select CorpNo_,date_format(ExpenseDate_,'%Y-%m'),0,0,ExpenseTcoin_ from " + TAppCharge.EXPENSE
                + " where Status_=1 and ExpenseDate_ between ? and ?) t join s_ourinfo o on o.CorpNo_=t.CorpNo_ where 1=1",
                headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"), headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        // The outer "where 1=1" lets these corp filters be appended with "and".
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        if (headIn.hasValue("PaymentType_"))
            query.add("and o.PaymentType_=?", headIn.getInt("PaymentType_"));
        // Status_ here filters the corp's status in s_ourinfo. The bill status is already fixed to
        // 1 inside the union.
        if (headIn.hasValue("Status_"))
            query.add("and o.Status_=?", headIn.getInt("Status_"));
        // Rows are grouped per corp and month and ordered by month, then by corp.
        return query.add("group by t.CorpNo_,o.ShortName_,o.PaymentType_,t.YM order by t.YM,t.CorpNo_").open().setOk();
    }

    /** 帐套 CorpNo_ 在 TBDate_From～TBDate_To 已生效的消费，表头为帐套简称 ShortName_ 与合计 Total */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet expenseDetail(IHandle handle, DataRow headIn) throws WorkingException {
        // Only the corp and the two dates are copied, and Status_ is forced to 1 so only effective
        // expenses are listed.
        DataSet dataOut = new TAppCharge().ExpenseSearch(handle, new DataRow().copyValues(headIn, "CorpNo_", "TBDate_From",
                "TBDate_To").setValue("Status_", 1));
        // The total is the sum of ExpenseTcoin_ over the returned rows.
        double total = 0;
        for (DataRow row : dataOut)
            total += row.getDouble("ExpenseTcoin_");
        dataOut.head().setValue("ShortName_", new ParamQuery("select ShortName_ from s_ourinfo where CorpNo_=?",
                headIn.getString("CorpNo_")).open().getString("ShortName_")).setValue("Total", total);
        return dataOut;
    }

    /** 帐套 CorpNo_ 在 TBDate_From～TBDate_To 已生效的缴费 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet payDetail(IHandle handle, DataRow headIn) {
        // The fields are renamed for serviceBillDetailP (CorpNo_ to CorpNo, TBDate_From to
        // FromDate, TBDate_To to ToDate), and the dates are passed as strings.
        return new TAppCharge().serviceBillDetailP(handle, DataRow.of("CorpNo", headIn.getString("CorpNo_"), "FromDate",
                headIn.getString("TBDate_From"), "ToDate", headIn.getString("TBDate_To")));
    }
}
