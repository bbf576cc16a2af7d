/*
 * Builds a customer-level platform expense summary by reusing the helpers of SvrCorpExpenseReport
 * with the filter CUS, which selects every book whose OwnerCusCode_ equals the given customer.
 * search first lists the owning customers, then asks the helper for each one's opening, added,
 * consumed and closing amounts. The three detail methods pass the customer code and a day range
 * straight to the matching helper.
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
 * 客户平台费用汇总表：同平台费用汇总表（SvrCorpExpenseReport），按帐套的所属客户 OwnerCusCode_ 合计其所有帐套
 */
@Component
public class SvrCusExpenseReport implements IService {
    /** 一个客户的所有帐套 */
    private static final String CUS = "o.OwnerCusCode_=?";

    /** 条件：search_text_（客户代码或简称）、客户 cus_code_、期末 end_amount_（0 等于、1 大于、-1 小于 0） */
    @DataValidate(value = "ym_from_", name = "起始年月")
    @DataValidate(value = "ym_end_", name = "截止年月")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // The month range is computed once from ym_from_ and ym_end_ and reused for every
        // customer.
        FastDate[] range = SvrCorpExpenseReport.monthRange(headIn);
        // Books with an empty owner are left out. max() gives one name per grouped owner, and
        // coalesce turns a missing customer record into ''. Customer names are looked up in the
        // caller's own book.
        ParamQuery query = new ParamQuery("select o.OwnerCusCode_ as cus_code_,coalesce(max(c.ShortName_),'') as cus_name_"
                + " from s_ourinfo o left join CusInfo c on c.CorpNo_=? and c.Code_=o.OwnerCusCode_ where o.OwnerCusCode_<>''",
                handle.getCorpNo());
        if (headIn.hasValue("search_text_")) {
            String text = "%" + headIn.getString("search_text_").trim() + "%";
            query.add("and (o.OwnerCusCode_ like ? or c.ShortName_ like ?)", text, text);
        }
        if (headIn.hasValue("cus_code_"))
            query.add("and o.OwnerCusCode_=?", headIn.getString("cus_code_"));
        DataSet dataOut = new DataSet();
        for (DataRow cus : query.add("group by o.OwnerCusCode_ order by o.OwnerCusCode_").open()) {
            // A customer for whom the helper returns null is not listed; otherwise its four
            // amounts and its code and name form one output row.
            DataRow row = SvrCorpExpenseReport.amounts(CUS, cus.getString("cus_code_"), range, headIn);
            if (row != null)
                dataOut.append().current().copyValues(row, "init_amount_", "add_amount_", "finish_amount_", "end_amount_")
                        .copyValues(cus, "cus_code_", "cus_name_");
        }
        return dataOut.setOk();
    }

    /** 客户 cus_code_ 各帐套在日期 ym_from_～ym_end_ 生效的平台费用单（本期增加） */
    @DataValidate(value = "cus_code_", name = "客户")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getAddAmount(IHandle handle, DataRow headIn) {
        // Unlike search, the detail methods use a day range from dateRange rather than a month
        // range.
        return SvrCorpExpenseReport.addRows(CUS, headIn.getString("cus_code_"), SvrCorpExpenseReport.dateRange(headIn));
    }

    /** 客户 cus_code_ 各帐套在日期 ym_from_～ym_end_ 已消费的明细（本期减少） */
    @DataValidate(value = "cus_code_", name = "客户")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getFinishAmount(IHandle handle, DataRow headIn) {
        return SvrCorpExpenseReport.finishRows(CUS, headIn.getString("cus_code_"), SvrCorpExpenseReport.dateRange(headIn));
    }

    /** 客户 cus_code_ 各帐套在日期 ym_from_～ym_end_ 的积分变化：期初一行，其后各笔增减与余额 */
    @DataValidate(value = "cus_code_", name = "客户")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getEndAmount(IHandle handle, DataRow headIn) {
        return SvrCorpExpenseReport.endRows(CUS, headIn.getString("cus_code_"), SvrCorpExpenseReport.dateRange(headIn));
    }
}
