/*
 * Builds a prepaid-fee summary per corp for month ym_. It takes corps from
 * SvrCorpExpenseReport.corps, filtered by headIn, and takes the opening, incoming, outgoing and
 * ending amounts from TAppCharge.bill. It can keep only corps whose end balance is zero, positive
 * or negative. For each kept corp it sums the non-free Tcoin_ of TAppCharge.STANDARD for each of
 * the next twelve months, running one query per month per corp.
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
 * 平台费用预收账款表：各帐套在年月 ym_ 的期初 init_amount_、本期增加 add_amount_（缴费）、本期减少 finish_amount_（消费）、
 * 期末余额 end_amount_，及其后 12 个月按收费标准应收的平台费用 expense_amount1_～expense_amount12_
 */
@Component
public class SvrExpenseReceive implements IService {

    /** 条件：search_text_、帐套 obj_code_、所属客户 cus_code_、status_、payment_type_、期末余额 end_amount_（0 等于、1 大于、-1 小于 0） */
    @DataValidate(value = "ym_", name = "查询年月")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // The month used below is the string that TAppCharge.checkYearMonth returns for ym_.
        String ym = TAppCharge.checkYearMonth(headIn.getString("ym_"));
        DataSet dataOut = new DataSet();
        for (DataRow corp : SvrCorpExpenseReport.corps("o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_,o.InnerRemark_,"
                + "o.PayCorpNo_,o.PayShortName_", headIn).open()) {
            DataRow bill = TAppCharge.bill(corp, ym);
            double end = bill.getDouble("EndAmount_");
            if (headIn.hasValue("end_amount_")) {
                // Sign 0 keeps only an end of exactly 0, a positive sign keeps end above 0, and a
                // negative sign keeps end below 0. For example, sign -1 with end 0 skips the corp.
                int sign = headIn.getInt("end_amount_");
                if (sign == 0 ? end != 0 : sign > 0 ? end <= 0 : end >= 0)
                    continue;
            }
            DataRow row = dataOut.append().current();
            row.setValue("obj_code_", corp.getString("CorpNo_")).setValue("obj_name_", corp.getString("ShortName_"))
                    .setValue("payment_type_", corp.getInt("PaymentType_")).setValue("init_date_", corp.getValue("AppDate_"))
                    .setValue("init_amount_", bill.getDouble("InitAmount_")).setValue("add_amount_", bill.getDouble("InAmount_"))
                    .setValue("finish_amount_", bill.getDouble("OutAmount_")).setValue("end_amount_", end);
            // month starts at ym and is advanced before each use, so expense_amount1_ covers the
            // month after ym and expense_amount12_ covers the twelfth month after it.
            String month = ym;
            for (int i = 1; i <= 12; i++) {
                month = TAppCharge.nextMonth(month);
                // Only rows whose StartYM_ equals that month and whose Free_ is 0 are summed.
                // coalesce turns an empty match into 0.
                row.setValue(String.format("expense_amount%d_", i), new ParamQuery("select coalesce(sum(Tcoin_),0) as Tcoin_ from "
                        + TAppCharge.STANDARD + " where CorpNo_=? and StartYM_=? and Free_=0", corp.getString("CorpNo_"), month)
                        .open().getDouble("Tcoin_"));
            }
        }
        return dataOut.setOk();
    }
}
