/*
 * Computes platform fee points per account set from fee documents (heads) and their consumption
 * lines (bodies), joined to s_ourinfo for the set's name. Every query is built from a scope
 * fragment with one placeholder plus its key, so each caller chooses the scope, and CORP limits it
 * to one set. Only heads with status 已生效 count, and every range is half-open: monthRange builds it
 * from yyyyMM months and dateRange from days. search runs amounts on each set returned by corps,
 * while getEndAmount walks the moves in date order to give a running balance; SvrBillSNew reuses
 * corps, monthRange and amounts.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * 平台费用汇总表：各帐套在年月 ym_from_～ym_end_ 的积分期初 init_amount_、本期增加 add_amount_（已生效平台费用单的积分）、
 * 本期减少 finish_amount_（其中已消费明细的积分）、期末 end_amount_，及三者的明细；范围（帐套或客户）以条件 scope 指定
 */
@Component
public class SvrCorpExpenseReport implements IService {
    /** 一个帐套 */
    static final String CORP = "o.CorpNo_=?";
    /**
     * Ends with where so that a scope such as CORP follows directly; the head's cus_corp_no_ links
     * it to its account set.
     */
    private static final String FROM_HEAD = " from " + ExpenserecordHEntity.TABLE
            + " h join s_ourinfo o on o.CorpNo_=h.cus_corp_no_ where ";
    /**
     * Body lines are tied to their head by tb_no_, so the head's status and account set apply to
     * each line.
     */
    private static final String FROM_BODY = " from " + ExpenserecordHEntity.BODY + " b join " + ExpenserecordHEntity.TABLE
            + " h on h.tb_no_=b.tb_no_ join s_ourinfo o on o.CorpNo_=h.cus_corp_no_ where ";

    /** 条件：search_text_、帐套 obj_code_、客户 cus_code_、status_、payment_type_、期末 end_amount_（0 等于、1 大于、-1 小于 0） */
    @DataValidate(value = "ym_from_", name = "起始年月")
    @DataValidate(value = "ym_end_", name = "截止年月")
    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {
        // checkYearMonth throws on a malformed month before any set is read.
        FastDate[] range = monthRange(headIn);
        DataSet dataOut = new DataSet();
        for (DataRow corp : corps("o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_", headIn).open()) {
            // headIn is passed on so that amounts applies the end_amount_ filter; null means this
            // set is left out.
            DataRow row = amounts(CORP, corp.getString("CorpNo_"), range, headIn);
            if (row != null)
                dataOut.append().current().copyValues(row, "init_amount_", "add_amount_", "finish_amount_", "end_amount_")
                        .setValue("obj_code_", corp.getString("CorpNo_")).setValue("obj_name_", corp.getString("ShortName_"))
                        .setValue("payment_type_", corp.getInt("PaymentType_"))
                        .setValue("init_date_", corp.getValue("AppDate_"));
        }
        return dataOut.setOk();
    }

    /** 帐套 obj_code_ 在日期 ym_from_～ym_end_ 生效的平台费用单（本期增加） */
    @DataValidate(value = "obj_code_", name = "帐套")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getAddAmount(IHandle handle, DataRow headIn) {
        // These service inputs are days, not months, so dateRange is used; an end day D gives an
        // end bound of D plus one day, so D itself is included.
        return addRows(CORP, headIn.getString("obj_code_"), dateRange(headIn));
    }

    /** 帐套 obj_code_ 在日期 ym_from_～ym_end_ 已消费的明细（本期减少） */
    @DataValidate(value = "obj_code_", name = "帐套")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getFinishAmount(IHandle handle, DataRow headIn) {
        // Lines are chosen by their own bill_date_, not by the head's date.
        return finishRows(CORP, headIn.getString("obj_code_"), dateRange(headIn));
    }

    /** 帐套 obj_code_ 在日期 ym_from_～ym_end_ 的积分变化：期初一行，其后各笔增减与余额；表头为期初与期末 */
    @DataValidate(value = "obj_code_", name = "帐套")
    @DataValidate(value = "ym_from_", name = "起始日期")
    @DataValidate(value = "ym_end_", name = "截止日期")
    public DataSet getEndAmount(IHandle handle, DataRow headIn) {
        // The same bounds as the two lists above, combined into one running balance.
        return endRows(CORP, headIn.getString("obj_code_"), dateRange(headIn));
    }

    /** 帐套 s_ourinfo o 的字段 fields，条件：search_text_、帐套 obj_code_、所属客户 cus_code_、status_、payment_type_ */
    static ParamQuery corps(String fields, DataRow headIn) {
        // where 1=1 lets every optional filter begin with and; the search text matches a corp
        // number or short name containing the trimmed text.
        ParamQuery query = new ParamQuery("select " + fields + " from s_ourinfo o where 1=1");
        if (headIn.hasValue("search_text_")) {
            String text = "%" + headIn.getString("search_text_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        if (headIn.hasValue("obj_code_"))
            query.add("and o.CorpNo_=?", headIn.getString("obj_code_"));
        if (headIn.hasValue("cus_code_"))
            query.add("and o.OwnerCusCode_=?", headIn.getString("cus_code_"));
        if (headIn.hasValue("status_"))
            query.add("and o.Status_=?", headIn.getInt("status_"));
        if (headIn.hasValue("payment_type_"))
            query.add("and o.PaymentType_=?", headIn.getInt("payment_type_"));
        // The query is returned unopened, so callers open it.
        return query.add("order by o.CorpNo_");
    }

    /** 年月 ym_from_～ym_end_（yyyyMM）的起日与截止月的次月首日 */
    static FastDate[] monthRange(DataRow headIn) throws WorkingException {
        String from = TAppCharge.checkYearMonth(headIn.getString("ym_from_"));
        String end = TAppCharge.checkYearMonth(headIn.getString("ym_end_"));
        // The end bound is the first day of the month after ym_end_, so the whole end month lies
        // inside the range; equal ym_from_ and ym_end_ cover exactly one month.
        return new FastDate[] { new Datetime(from).toFastDate(),
                new Datetime(end).toFastDate().inc(Datetime.DateType.Month, 1) };
    }

    /** 日期 ym_from_～ym_end_ 的起日与截止日的次日 */
    static FastDate[] dateRange(DataRow headIn) {
        // Adding one day makes the inclusive ym_end_ day fit the half-open [from, to) used by
        // every query.
        return new FastDate[] { headIn.getFastDate("ym_from_"),
                headIn.getFastDate("ym_end_").inc(Datetime.DateType.Day, 1) };
    }

    /** 范围在 [range[0], range[1]) 的期初、增加、减少与期末；期末不合条件 end_amount_ 时为 null */
    static DataRow amounts(String scope, String key, FastDate[] range, DataRow headIn) {
        // Fixed early start, so the opening balance counts all history before the range.
        FastDate first = new FastDate(java.time.LocalDate.of(1900, 1, 1));
        // Opening = everything added before range[0] minus everything consumed before it.
        double init = added(scope, key, first, range[0]) - finished(scope, key, first, range[0]);
        double add = added(scope, key, range[0], range[1]);
        double finish = finished(scope, key, range[0], range[1]);
        // For example, init 100, add 50 and finish 30 give end 120.
        double end = init + add - finish;
        if (headIn.hasValue("end_amount_")) {
            int sign = headIn.getInt("end_amount_");
            // Sign 0 keeps only zero closings, a positive sign keeps end > 0 and a negative one
            // keeps end < 0; for example, sign -1 with end 0 returns null.
            if (sign == 0 ? end != 0 : sign > 0 ? end <= 0 : end >= 0)
                return null;
        }
        return DataRow.of("init_amount_", init, "add_amount_", add, "finish_amount_", finish, "end_amount_", end);
    }

    /** 范围内在 [from, to) 生效的平台费用单的积分 */
    static double added(String scope, String key, FastDate from, FastDate to) {
        // coalesce turns no matching heads into 0 instead of null; heads are dated by tb_date_.
        return new ParamQuery("select coalesce(sum(h.integral_),0) as v_" + FROM_HEAD + scope
                + " and h.status_=? and h.tb_date_>=? and h.tb_date_<?", key, TBStatusEnum.已生效.ordinal(), from, to).open()
                .getDouble("v_");
    }

    /** 范围内在 [from, to) 已消费的明细积分（所属单据已生效） */
    static double finished(String scope, String key, FastDate from, FastDate to) {
        // Counts only lines with finish_=1, dated by their bill_date_, under heads that are in
        // effect.
        return new ParamQuery("select coalesce(sum(b.integral_),0) as v_" + FROM_BODY + scope
                + " and h.status_=? and b.finish_=1 and b.bill_date_>=? and b.bill_date_<?", key,
                TBStatusEnum.已生效.ordinal(), from, to).open().getDouble("v_");
    }

    /**
     * Detail rows behind added, with the same scope, status and date conditions, ordered by date
     * and number.
     */
    static DataSet addRows(String scope, String key, FastDate[] range) {
        return new ParamQuery("select h.tb_no_,h.tb_date_,h.expense_project_,h.integral_,h.remark_,"
                + "o.ShortName_ as cus_corp_name_" + FROM_HEAD + scope
                + " and h.status_=? and h.tb_date_>=? and h.tb_date_<? order by h.tb_date_,h.tb_no_", key,
                TBStatusEnum.已生效.ordinal(), range[0], range[1]).open().setOk();
    }

    /**
     * Detail rows behind finished, with the same filters as that sum.
     */
    static DataSet finishRows(String scope, String key, FastDate[] range) {
        return new ParamQuery("select b.tb_no_,b.it_,b.bill_date_,h.expense_project_,b.subject_,b.integral_,b.remark_,"
                + "o.ShortName_ as cus_corp_name_" + FROM_BODY + scope
                + " and h.status_=? and b.finish_=1 and b.bill_date_>=? and b.bill_date_<? order by b.bill_date_,b.tb_no_,b.it_",
                key, TBStatusEnum.已生效.ordinal(), range[0], range[1]).open().setOk();
    }

    static DataSet endRows(String scope, String key, FastDate[] range) {
        // Sums are taken with no end_amount_ filter, so the result is never null; the head carries
        // the opening and closing values.
        DataRow sums = amounts(scope, key, range, new DataRow());
        double balance = sums.getDouble("init_amount_");
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("init_amount_", balance).setValue("end_amount_", sums.getDouble("end_amount_"));
        // The first row is the opening line, dated at the range start, with both its opening and
        // closing set to the opening balance.
        dataOut.append().current().setValue("tb_no_", "（期初余额）").setValue("bill_date_", range[0])
                .setValue("init_amount_", balance).setValue("end_amount_", balance);
        // One union of heads as additions (finish 0) and lines as consumption (add 0), with it_
        // null on head rows; the parameters repeat key, status and both bounds once for each half.
        DataSet moves = new ParamQuery("select * from (select h.tb_no_,null as it_,h.tb_date_ as bill_date_,"
                + "h.expense_project_,h.integral_ as add_amount_,0 as finish_amount_,h.remark_,o.ShortName_ as cus_corp_name_"
                + FROM_HEAD + scope + " and h.status_=? and h.tb_date_>=? and h.tb_date_<?"
                + " union all select b.tb_no_,b.it_,b.bill_date_,h.expense_project_,0,b.integral_,b.remark_,o.ShortName_"
                + FROM_BODY + scope + " and h.status_=? and b.finish_=1 and b.bill_date_>=? and b.bill_date_<?) t"
                + " order by bill_date_,tb_no_,it_", key, TBStatusEnum.已生效.ordinal(), range[0], range[1], key,
                TBStatusEnum.已生效.ordinal(), range[0], range[1]).open();
        for (DataRow move : moves) {
            // Running balance: for example, opening 100, then an addition of 50 and a consumption
            // of 30 give 150 and then 120, and the last value equals the head's end_amount_.
            balance += move.getDouble("add_amount_") - move.getDouble("finish_amount_");
            DataRow row = dataOut.append().current();
            // Copies every column of the move, then replaces end_amount_ with the running balance.
            row.copyValues(move, move.items().keySet().toArray(new String[0]));
            row.setValue("end_amount_", balance);
        }
        return dataOut.setOk();
    }
}
