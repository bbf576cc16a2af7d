/*
 * Builds the platform fee summary for one month by reusing SvrCorpExpenseReport: corps selects the
 * account sets that match the filters, monthRange turns ym_ into a one-month range, and amounts
 * computes the opening, added, consumed and closing points of each set. For every set it then
 * reads the charge standard in force and the next month in which a standard starts, both from
 * TAppCharge.STANDARD. The end_amount_ and next_expense_ym_ filters are applied only after those
 * values are known, so a set that is filtered out has still been queried.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 平台费用汇总表：各帐套在年月 ym_ 的积分期初 init_amount_、本期增加 add_amount_（已生效平台费用单的积分）、本期减少
 * finish_amount_（其中已消费明细的积分）、期末 end_amount_，及目前的收费标准与下次收费年月
 */
@Component
public class SvrBillSNew implements IService {

    /** 条件：search_text_、帐套 obj_code_、客户 cus_code_、status_、payment_type_、期末 end_amount_（0 等于、1 大于、2 小于 0）、next_expense_ym_ */
    @DataValidate(value = "ym_", name = "查询年月")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // checkYearMonth validates ym_, and its returned value is what the range and both standard
        // lookups use.
        String ym = TAppCharge.checkYearMonth(headIn.getString("ym_"));
        // Passing the same month as both ends gives the range from the first day of ym_ up to, but
        // not including, the first day of the next month.
        FastDate[] range = SvrCorpExpenseReport.monthRange(DataRow.of("ym_from_", ym, "ym_end_", ym));
        DataSet dataOut = new DataSet();
        for (DataRow corp : SvrCorpExpenseReport.corps("o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_", headIn).open()) {
            String corpNo = corp.getString("CorpNo_");
            // An empty DataRow as headIn keeps amounts from filtering, so it never returns null
            // here; the end_amount_ filter is applied just below instead.
            DataRow sums = SvrCorpExpenseReport.amounts(SvrCorpExpenseReport.CORP, corpNo, range, new DataRow());
            double init = sums.getDouble("init_amount_");
            double add = sums.getDouble("add_amount_");
            double finish = sums.getDouble("finish_amount_");
            double end = sums.getDouble("end_amount_");
            if (headIn.hasValue("end_amount_")) {
                int sign = headIn.getInt("end_amount_");
                // Sign 0 keeps only zero closings, 1 keeps only positive ones, and any other value
                // keeps only negative ones; for example, sign 1 with end -5 skips the set.
                if (sign == 0 ? end != 0 : sign == 1 ? end <= 0 : end >= 0)
                    continue;
            }
            // Standard in force is the one with the latest StartYM_ not after ym_; if there is
            // none, the output gets an empty standard_ym_ and amount 0.
            DataSet standard = new ParamQuery("select StartYM_,PayStandard_ from " + TAppCharge.STANDARD
                    + " where CorpNo_=? and StartYM_<=? order by StartYM_ desc limit 1", corpNo, ym).open();
            // The next change is the smallest StartYM_ after ym_, or '' through coalesce when
            // there is none; yyyyMM text compares in month order as long as every value has six
            // digits.
            String next = new ParamQuery("select coalesce(min(StartYM_),'') as ym_ from " + TAppCharge.STANDARD
                    + " where CorpNo_=? and StartYM_>?", corpNo, ym).open().getString("ym_");
            if (headIn.hasValue("next_expense_ym_") && !next.equals(headIn.getString("next_expense_ym_")))
                continue;
            dataOut.append().current().setValue("obj_code_", corpNo).setValue("obj_name_", corp.getString("ShortName_"))
                    .setValue("payment_type_", corp.getInt("PaymentType_")).setValue("init_date_", corp.getValue("AppDate_"))
                    .setValue("init_amount_", init).setValue("add_amount_", add).setValue("finish_amount_", finish)
                    .setValue("end_amount_", end).setValue("standard_ym_", standard.eof() ? "" : standard.getString("StartYM_"))
                    .setValue("standard_amount_", standard.eof() ? 0 : standard.getDouble("PayStandard_"))
                    .setValue("next_expense_ym_", next);
        }
        return dataOut.setOk();
    }
}
