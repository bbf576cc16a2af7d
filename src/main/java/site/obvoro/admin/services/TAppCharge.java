/*
 * Administers platform charging per corp. Charge standards apply from a year-month, pay records
 * add to a corp's Balance_, and expense records subtract from it. Pay and expense records move
 * from pending 0 to effective 1 or void 2. The balance changes through changeBalance when a record
 * becomes effective, when an effective record is voided, or when an adjustment is imported. Each
 * status update repeats the expected status in its where clause, so a record that changed in the
 * meantime is refused before the balance moves. Monthly bills are recomputed from effective
 * records rather than read from Balance_: bill gives one corp-month and serviceBill walks the
 * months.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ExpenserecordHEntity;

/**
 * 平台收费：帐套的收费标准、缴费与消费记录（待审核 0、已生效 1、已作废 2），审核生效的缴费加入、消费扣减帐套余额 Balance_
 */
@Component
public class TAppCharge implements IService {
    public static final String STANDARD = "s_charge_standard";
    public static final String PAY = "s_pay_record";
    public static final String EXPENSE = "s_expense_record";
    /** 登记与审核人员的姓名 */
    private static final String NAMES = "left join s_userinfo a on a.Code_=r.AppUser_ left join s_userinfo u on u.Code_=r.UpdateUser_";

    // ---------------- 收费标准 ----------------

    /**
     * 帐套及其目前的收费标准（StartYM_、PayStandard_、Tcoin_）与最近的平台费用单 tb_no_；条件：CorpNo_、SearchText_、Status_、
     * PaymentType_、建档日期 DateFrom_～DateTo_、showCharges（仅未登记收费标准的帐套）
     */
    public DataSet Standard(IHandle handle, DataRow headIn) {
        // Current year-month as yyyyMM. The standard shown for each corp is the one with the
        // latest StartYM_ not after it.
        String ym = new Datetime().getYearMonth();
        // tb_no_ is the corp's latest expense header number, ordered by date then number. Because
        // of the left join, corps with no standard yet still appear, with null standard columns.
        ParamQuery query = new ParamQuery("select o.CorpNo_,o.ShortName_,o.Name_,o.AppDate_,o.Status_,o.PaymentType_,"
                + "o.InnerRemark_ as Remark_,o.Balance_ as EndAmount_,s.StartYM_,s.PayStandard_,s.Tcoin_,"
                + "(select h.tb_no_ from " + ExpenserecordHEntity.TABLE
                + " h where h.cus_corp_no_=o.CorpNo_ order by h.tb_date_ desc,h.tb_no_ desc limit 1) as tb_no_"
                + " from s_ourinfo o left join " + STANDARD + " s on s.UID_=(select x.UID_ from " + STANDARD
                + " x where x.CorpNo_=o.CorpNo_ and x.StartYM_<=? order by x.StartYM_ desc limit 1) where 1=1", ym);
        addCorpFilters(query, headIn);
        if (headIn.hasValue("DateFrom_"))
            query.add("and o.AppDate_>=?", headIn.getFastDate("DateFrom_"));
        // DateTo_ is moved one day ahead and used as an exclusive bound, so the whole end day is
        // included.
        if (headIn.hasValue("DateTo_"))
            query.add("and o.AppDate_<?", headIn.getFastDate("DateTo_").inc(Datetime.DateType.Day, 1));
        // showCharges keeps only corps that have no standard rows at all.
        if (headIn.getBoolean("showCharges"))
            query.add("and not exists (select 1 from " + STANDARD + " y where y.CorpNo_=o.CorpNo_)");
        return query.add("order by o.CorpNo_").open().setOk();
    }

    /** 帐套的共同条件：CorpNo_、SearchText_（代码或名称）、Status_、PaymentType_ */
    private static void addCorpFilters(ParamQuery query, DataRow headIn) {
        // Every condition refers to alias o, so callers must select s_ourinfo as o.
        if (headIn.hasValue("CorpNo_"))
            query.add("and o.CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (o.CorpNo_ like ? or o.ShortName_ like ? or o.Name_ like ?)", text, text, text);
        }
        if (headIn.hasValue("Status_"))
            query.add("and o.Status_=?", headIn.getInt("Status_"));
        if (headIn.hasValue("PaymentType_"))
            query.add("and o.PaymentType_=?", headIn.getInt("PaymentType_"));
    }

    /** 帐套 CorpNo_ 的收费标准，依起始年月；可选 UID_（单笔）与 StartYM_（自此年月起） */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet Standard2(IHandle handle, DataRow headIn) throws WorkingException {
        // Rows come back oldest first by StartYM_. With StartYM_ given, only standards starting at
        // or after it are returned.
        ParamQuery query = new ParamQuery("select UID_,CorpNo_,StartYM_,PayStandard_,Tcoin_,Free_,Final_,Remark_ from "
                + STANDARD + " where CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("UID_"))
            query.add("and UID_=?", headIn.getInt("UID_"));
        if (headIn.hasValue("StartYM_"))
            query.add("and StartYM_>=?", headIn.getString("StartYM_"));
        DataSet dataOut = query.add("order by StartYM_").open();
        // An empty result is an error only when a single UID_ was asked for; otherwise an empty
        // list is a normal answer.
        if (headIn.hasValue("UID_") && dataOut.eof())
            throw new WorkingException(String.format("没有找到UID为%s的收费标准", headIn.getString("UID_")));
        return dataOut.setOk();
    }

    /** 增加帐套 CorpNo_ 自 StartYM_（yyyyMM）起的收费标准 PayStandard_、应扣积分 Tcoin_ */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "StartYM_", name = "起始年月")
    @DataValidate(value = "PayStandard_", name = "应缴标准")
    public DataSet ChargesAppend(IHandle handle, DataRow headIn) throws WorkingException {
        String corpNo = headIn.getString("CorpNo_");
        // Input is checked in this order: year-month format, numeric standard, corp existence,
        // then no other standard with the same StartYM_. This keeps start months distinct per
        // corp.
        String ym = checkYearMonth(headIn.getString("StartYM_"));
        double payStandard = checkNumber(headIn.getString("PayStandard_"), "应缴标准");
        if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", corpNo).open().eof())
            throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
        if (!new ParamQuery("select UID_ from " + STANDARD + " where CorpNo_=? and StartYM_=?", corpNo, ym).open().eof())
            throw new WorkingException(String.format("帐套 %s 已有起始年月为 %s 的收费标准", corpNo, ym));
        // Tcoin_ defaults to the pay standard. Example: PayStandard_ 300 with no Tcoin_ stores
        // Tcoin_ 300.
        double tcoin = headIn.hasValue("Tcoin_") ? checkNumber(headIn.getString("Tcoin_"), "应扣积分") : payStandard;
        new ParamQuery("insert into " + STANDARD
                + " (CorpNo_,StartYM_,PayStandard_,Tcoin_,Free_,Remark_,AppUser_,AppDate_,UpdateUser_,UpdateDate_)"
                + " values (?,?,?,?,?,?,?,?,?,?)", corpNo, ym, payStandard, tcoin, headIn.getBoolean("Free_"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime(), handle.getUserCode(), new Datetime())
                .execute();
        return new DataSet().setOk();
    }

    /** 修改收费标准 UID_ 的起始年月、备注、免除；已扣费（Final_）者不改应缴标准 */
    @DataValidate(value = "UID_", name = "收费标准UID")
    @DataValidate(value = "StartYM_", name = "起始年月")
    public DataSet Maintain(IHandle handle, DataRow headIn) throws WorkingException {
        // The stored corp, Final_ flag and standard are read first, both to check existence and to
        // decide whether the standard may change.
        DataSet old = new ParamQuery("select CorpNo_,Final_,PayStandard_ from " + STANDARD + " where UID_=?",
                headIn.getInt("UID_")).open();
        if (old.eof())
            throw new WorkingException(String.format("没有找到UID为%s的收费标准", headIn.getString("UID_")));
        String ym = checkYearMonth(headIn.getString("StartYM_"));
        // The stored standard is kept when the record is already charged (Final_) or no new value
        // is sent; otherwise the new text is parsed.
        double payStandard = old.getBoolean("Final_") || !headIn.hasValue("PayStandard_") ? old.getDouble("PayStandard_")
                : checkNumber(headIn.getString("PayStandard_"), "应缴标准");
        // The duplicate check skips this UID_, so keeping the same StartYM_ is allowed.
        if (!new ParamQuery("select UID_ from " + STANDARD + " where CorpNo_=? and StartYM_=? and UID_<>?",
                old.getString("CorpNo_"), ym, headIn.getInt("UID_")).open().eof())
            throw new WorkingException(String.format("帐套 %s 已有起始年月为 %s 的收费标准", old.getString("CorpNo_"), ym));
        // Tcoin_ is not part of this update and keeps its stored value. Remark_ and Free_ are
        // always written from the request.
        new ParamQuery("update " + STANDARD + " set StartYM_=?,PayStandard_=?,Remark_=?,Free_=?,UpdateUser_=?,UpdateDate_=?"
                + " where UID_=?", ym, payStandard, headIn.getString("Remark_"), headIn.getBoolean("Free_"),
                handle.getUserCode(), new Datetime(), headIn.getInt("UID_")).execute();
        return new DataSet().setOk();
    }

    /** 删除收费标准 UID_，已扣费者不可删除 */
    @DataValidate(value = "UID_", name = "收费标准UID")
    public DataSet ChargesDelete(IHandle handle, DataRow headIn) throws WorkingException {
        // Final_=0 in the where clause keeps charged standards from being deleted. Zero affected
        // rows covers both an unknown UID_ and a charged one.
        int count = new ParamQuery("delete from " + STANDARD + " where UID_=? and Final_=0", headIn.getInt("UID_")).execute();
        if (count == 0)
            throw new WorkingException(String.format("没有找到UID为%s的收费标准，无法删除", headIn.getString("UID_")));
        return new DataSet().setOk();
    }

    /** 帐套 CorpNo_ 的收费备注 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet updataRemark(IHandle handle, DataRow headIn) throws WorkingException {
        // Existence is judged by affected rows rather than by a prior select.
        if (new ParamQuery("update s_ourinfo set InnerRemark_=? where CorpNo_=?", headIn.getString("Remark_"),
                headIn.getString("CorpNo_")).execute() == 0)
            throw new WorkingException(String.format("帐套 %s 不存在", headIn.getString("CorpNo_")));
        return new DataSet().setOk();
    }

    /**
     * 帐套状态：登录次数 Total 与余额 EndAmount_；条件 Status_、PaymentType_、EndAmountStatus（-1 小于 0、0 等于 0、1 大于 0）、
     * 登录次数 Large～Small
     */
    public DataSet getOurInfoStatus(IHandle handle, DataRow headIn) throws WorkingException {
        // Wrapped in a derived table so the computed Total and EndAmount_ aliases can be filtered
        // in the outer where. The corp filters go inside because they use alias o.
        ParamQuery query = new ParamQuery("select * from (select o.CorpNo_,o.ShortName_,o.Status_,o.PaymentType_,"
                + "o.Balance_ as EndAmount_,(select count(*) from s_currentuser c where c.CorpNo_=o.CorpNo_) as Total"
                + " from s_ourinfo o where 1=1");
        addCorpFilters(query, headIn);
        // Closes the derived table; the conditions that follow apply to its columns.
        query.add(") t where 1=1");
        if (headIn.hasValue("EndAmountStatus")) {
            // Any negative value selects a negative balance, zero a zero balance, and any positive
            // value a positive one.
            int sign = headIn.getInt("EndAmountStatus");
            query.add(sign < 0 ? "and EndAmount_<0" : sign == 0 ? "and EndAmount_=0" : "and EndAmount_>0");
        }
        // Large and Small bound the login count inclusively. Blank text becomes 0, and fractional
        // text is truncated by the int cast.
        if (headIn.hasValue("Large"))
            query.add("and Total>=?", (int) checkNumber(headIn.getString("Large").trim(), "登录次数"));
        if (headIn.hasValue("Small"))
            query.add("and Total<=?", (int) checkNumber(headIn.getString("Small").trim(), "登录次数"));
        return query.add("order by CorpNo_").open().setOk();
    }

    /** 帐套的前 4 笔收费标准横向排列：StartYM1～4、Tcoin1～4、Free1～4；条件 PaymentType_、Status_、SearchText_ */
    public DataSet getChargeList(IHandle handle, DataRow headIn) {
        // Uses the shared corp filters only, with no date conditions.
        ParamQuery query = new ParamQuery("select o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_ from s_ourinfo o where 1=1");
        addCorpFilters(query, headIn);
        DataSet dataOut = query.add("order by o.CorpNo_").open();
        for (DataRow row : dataOut) {
            // One extra query per corp fetches its first four standards by StartYM_.
            DataSet items = new ParamQuery("select StartYM_,Tcoin_,Free_ from " + STANDARD
                    + " where CorpNo_=? order by StartYM_ limit 4", row.getString("CorpNo_")).open();
            // Columns are numbered from 1. A corp with two standards fills StartYM1 and StartYM2
            // (with their Tcoin and Free) and leaves slots 3 and 4 unset.
            int i = 0;
            for (DataRow item : items) {
                i++;
                row.setValue("StartYM" + i, item.getString("StartYM_"));
                row.setValue("Tcoin" + i, item.getDouble("Tcoin_"));
                row.setValue("Free" + i, item.getBoolean("Free_"));
            }
        }
        return dataOut.setOk();
    }

    // ---------------- 缴费 ----------------

    /** 帐套 CorpNo_ 的余额 EndAmount_（负数为欠费） */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet QueryCharge(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select CorpNo_,ShortName_,Balance_ as EndAmount_ from s_ourinfo where CorpNo_=?",
                headIn.getString("CorpNo_")).open();
        if (dataOut.eof())
            throw new WorkingException(String.format("帐套 %s 不存在", headIn.getString("CorpNo_")));
        return dataOut.setOk();
    }

    /**
     * Base pay-record select with aliases r, o, a and u. The where 1=1 lets every caller append
     * conditions starting with "and".
     */
    private static ParamQuery payQuery() {
        return new ParamQuery("select r.UID_,r.CorpNo_,o.ShortName_,r.PayDate_,r.PayProject_,r.PayType_,r.PayMoney_,"
                + "r.PayTcoin_,r.Status_,r.Remark_,r.AppUser_,a.Name_ as AppName_,r.UpdateUser_,u.Name_ as UpdateName_,"
                + "r.UpdateDate_ from " + PAY + " r left join s_ourinfo o on o.CorpNo_=r.CorpNo_ " + NAMES + " where 1=1");
    }

    /** 缴费记录：帐套 CorpNo_ 的全部，或单笔 UID_ */
    public DataSet SearchPay(IHandle handle, DataRow headIn) throws WorkingException {
        // At least one key is needed; when both are given, both must match.
        if (!headIn.hasValue("CorpNo_") && !headIn.hasValue("UID_"))
            throw new WorkingException("帐套代码不允许为空");
        ParamQuery query = payQuery();
        if (headIn.hasValue("CorpNo_"))
            query.add("and r.CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("UID_"))
            query.add("and r.UID_=?", headIn.getInt("UID_"));
        DataSet dataOut = query.add("order by r.PayDate_ desc,r.UID_ desc").open();
        if (headIn.hasValue("UID_") && dataOut.eof())
            throw new WorkingException(String.format("缴费记录 %s 不存在", headIn.getString("UID_")));
        return dataOut.setOk();
    }

    /** 帐套 CorpNo_ 的缴费记录（收费标准页） */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet payDetail(IHandle handle, DataRow headIn) throws WorkingException {
        // Only CorpNo_ is passed on, so a UID_ in the request does not narrow the list.
        return SearchPay(handle, DataRow.of("CorpNo_", headIn.getString("CorpNo_")));
    }

    /** 待审核的缴费列表：Status_、缴费日期 TBDate_From～TBDate_To、审核日期 UpdateDate_From～UpdateDate_To；或单笔 UID_ */
    public DataSet ExaminePay(IHandle handle, DataRow headIn) throws WorkingException {
        // A UID_ short-circuits every other condition and goes through SearchPay, which errors
        // when that record does not exist.
        if (headIn.hasValue("UID_"))
            return SearchPay(handle, DataRow.of("UID_", headIn.getString("UID_")));
        ParamQuery query = payQuery();
        if (headIn.hasValue("Status_"))
            query.add("and r.Status_=?", headIn.getInt("Status_"));
        if (headIn.hasValue("TBDate_From"))
            query.add("and r.PayDate_>=?", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            query.add("and r.PayDate_<=?", headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("UpdateDate_From"))
            query.add("and r.UpdateDate_>=?", headIn.getFastDate("UpdateDate_From"));
        // Pay dates are compared inclusively at both ends. The review date is written with a time
        // of day, so it uses an exclusive next-day bound to cover the whole UpdateDate_To day.
        if (headIn.hasValue("UpdateDate_To"))
            query.add("and r.UpdateDate_<?", headIn.getFastDate("UpdateDate_To").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (r.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        return query.add("order by r.PayDate_,r.UID_").open().setOk();
    }

    /** 缴费查询：同 ExaminePay 的条件，另可按缴费方式 PayType_ */
    public DataSet PaymentSearch(IHandle handle, DataRow headIn) throws WorkingException {
        // PayType_ is filtered in memory after the query, in the single-UID_ path as well. first()
        // then resets the cursor after records were removed.
        DataSet dataOut = ExaminePay(handle, headIn);
        if (headIn.hasValue("PayType_"))
            dataOut.records().removeIf(row -> row.getInt("PayType_") != headIn.getInt("PayType_"));
        dataOut.first();
        return dataOut;
    }

    /** 本帐套 CorpNo_ 的缴费记录：付款项目 payproject、缴费日期 date～date2 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    public DataSet PaymentList(IHandle handle, DataRow headIn) {
        // CorpNo_ comes from the request here, not from the handle.
        ParamQuery query = payQuery().add("and r.CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("payproject"))
            query.add("and r.PayProject_=?", headIn.getInt("payproject"));
        if (headIn.hasValue("date"))
            query.add("and r.PayDate_>=?", headIn.getFastDate("date"));
        if (headIn.hasValue("date2"))
            query.add("and r.PayDate_<=?", headIn.getFastDate("date2"));
        return query.add("order by r.PayDate_ desc,r.UID_ desc").open().setOk();
    }

    /** 登记帐套 CorpNo_ 的缴费（待审核） */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "PayDate_", name = "缴费日期")
    public DataSet Append(IHandle handle, DataRow headIn) throws WorkingException {
        // The record starts pending (Status_ 0) with no balance change. Blank amounts are stored
        // as 0 through checkNumber.
        if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", headIn.getString("CorpNo_")).open().eof())
            throw new WorkingException(String.format("帐套 %s 不存在", headIn.getString("CorpNo_")));
        new ParamQuery("insert into " + PAY + " (CorpNo_,PayDate_,PayProject_,PayType_,PayMoney_,PayTcoin_,Status_,Remark_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,0,?,?,?)", headIn.getString("CorpNo_"),
                headIn.getFastDate("PayDate_"), headIn.getInt("PayProject_"), headIn.getInt("PayType_"),
                checkNumber(headIn.getString("PayMoney_"), "缴费金额"), checkNumber(headIn.getString("PayTcoin_"), "兑换藤币"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime()).execute();
        return new DataSet().setOk();
    }

    /**
     * 修改待审核的缴费 UID_（传入的栏位）；Status_ 为 1 时即审核生效，其兑换藤币加入帐套余额
     */
    @DataValidate(value = "UID_", name = "缴费记录UID")
    public DataSet Modify(IHandle handle, DataRow headIn) throws WorkingException {
        // The current status and amount are read first, to refuse non-pending records and to keep
        // PayTcoin_ when none is sent.
        DataSet old = new ParamQuery("select CorpNo_,Status_,PayTcoin_ from " + PAY + " where UID_=?",
                headIn.getInt("UID_")).open();
        if (old.eof())
            throw new WorkingException(String.format("缴费记录 %s 不存在", headIn.getString("UID_")));
        if (old.getInt("Status_") != 0)
            throw new WorkingException("缴费记录已审核或作废，不能修改");
        // Uses has rather than hasValue, so a field that is present but empty still replaces the
        // stored value, as 0 for numbers. PayTcoin_ is always written, which gives the set clause
        // a first item so later fragments can start with a comma.
        double tcoin = headIn.has("PayTcoin_") ? checkNumber(headIn.getString("PayTcoin_"), "兑换藤币") : old.getDouble("PayTcoin_");
        ParamQuery update = new ParamQuery("update " + PAY + " set PayTcoin_=?", tcoin);
        if (headIn.has("PayMoney_"))
            update.add(",PayMoney_=?", checkNumber(headIn.getString("PayMoney_"), "缴费金额"));
        if (headIn.hasValue("PayDate_"))
            update.add(",PayDate_=?", headIn.getFastDate("PayDate_"));
        if (headIn.hasValue("PayType_"))
            update.add(",PayType_=?", headIn.getInt("PayType_"));
        if (headIn.has("Remark_"))
            update.add(",Remark_=?", headIn.getString("Remark_"));
        // Status_ 1 in the request both reviews the record and stamps the reviewer; any other
        // value leaves it pending.
        boolean examine = headIn.getInt("Status_") == 1;
        if (examine)
            update.add(",Status_=1,UpdateUser_=?,UpdateDate_=?", handle.getUserCode(), new Datetime());
        // Status_=0 in the where clause refuses a record that was reviewed or voided after it was
        // read. The balance moves only after this update succeeds.
        if (update.add("where UID_=? and Status_=0", headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException("缴费记录已审核或作废，不能修改");
        // The balance gains the new PayTcoin_. Example: with 100 stored, a request with PayTcoin_
        // 120 and Status_ 1 stores 120 and adds 120.
        if (examine)
            changeBalance(old.getString("CorpNo_"), tcoin);
        return new DataSet().setOk();
    }

    /** 删除待审核的缴费 UID_ */
    @DataValidate(value = "UID_", name = "缴费记录UID")
    public DataSet Delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Only pending records can be deleted; an unknown UID_ gives the same message.
        if (new ParamQuery("delete from " + PAY + " where UID_=? and Status_=0", headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException("只能删除待审核的缴费记录");
        return new DataSet().setOk();
    }

    /** 作废缴费 UID_；已生效者自帐套余额扣回其兑换藤币 */
    @DataValidate(value = "UID_", name = "缴费记录UID")
    public DataSet PayCancel(IHandle handle, DataRow headIn) throws WorkingException {
        // Voiding is refused only for records already void; pending and effective ones can both be
        // voided.
        DataSet old = new ParamQuery("select CorpNo_,Status_,PayTcoin_ from " + PAY + " where UID_=?",
                headIn.getInt("UID_")).open();
        if (old.eof())
            throw new WorkingException(String.format("缴费记录 %s 不存在", headIn.getString("UID_")));
        if (old.getInt("Status_") == 2)
            throw new WorkingException("缴费记录已作废");
        // The update repeats the status read above, so a change between the read and the write
        // makes it affect no rows.
        if (new ParamQuery("update " + PAY + " set Status_=2,UpdateUser_=?,UpdateDate_=? where UID_=? and Status_=?",
                handle.getUserCode(), new Datetime(), headIn.getInt("UID_"), old.getInt("Status_")).execute() == 0)
            throw new WorkingException("缴费记录已作废");
        // Only an effective pay is taken back from the balance. Voiding a pending pay of 120
        // changes nothing, while voiding an effective one subtracts 120.
        if (old.getInt("Status_") == 1)
            changeBalance(old.getString("CorpNo_"), -old.getDouble("PayTcoin_"));
        return new DataSet().setOk();
    }

    /**
     * 帐套余额调整（Excel 导入）：每笔 CorpNo_ 调整藤币 Tcoin_（可为负），记为已生效的调整缴费（项目 3 其他）并计入余额；
     * 返回每笔的 success 与 msg
     */
    public DataSet accountAdjustment(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        // Each row is handled on its own: a WorkingException becomes that row's message and the
        // loop moves on to the next row.
        for (DataRow row : dataIn) {
            String corpNo = row.getString("CorpNo_");
            String msg;
            boolean success = false;
            try {
                double tcoin = checkNumber(row.getString("Tcoin_"), "调整藤币");
                if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", corpNo).open().eof())
                    throw new WorkingException(String.format("帐套 %s 不存在", corpNo));
                // Stored as already effective, with project 3, type 0, money 0 and today's date.
                // Both the registering and reviewing stamps are set to the current user. The
                // amount is then added to the balance at once, so a negative Tcoin_ lowers it.
                new ParamQuery("insert into " + PAY + " (CorpNo_,PayDate_,PayProject_,PayType_,PayMoney_,PayTcoin_,Status_,"
                        + "Remark_,AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,3,0,0,?,1,?,?,?,?,?)", corpNo,
                        new FastDate(), tcoin, row.getString("Remark_"), handle.getUserCode(), new Datetime(),
                        handle.getUserCode(), new Datetime()).execute();
                changeBalance(corpNo, tcoin);
                msg = String.format("帐套 %s 余额调整 %s", corpNo, row.getString("Tcoin_"));
                success = true;
            } catch (WorkingException e) {
                msg = String.format("帐套 %s：%s", corpNo, e.getMessage());
            }
            dataOut.append().setValue("CorpNo_", corpNo).setValue("success", success).setValue("msg", msg);
        }
        return dataOut.setOk();
    }

    // ---------------- 消费 ----------------

    /** 消费记录：CorpNo_、UID_、Status_、消费日期 TBDate_From～TBDate_To、SearchText_ */
    public DataSet ExpenseSearch(IHandle handle, DataRow headIn) throws WorkingException {
        // Shares the NAMES joins, so the expense table is aliased r as well.
        ParamQuery query = new ParamQuery("select r.UID_,r.CorpNo_,o.ShortName_,r.ExpenseDate_,r.ExpenseProject_,"
                + "r.ExpenseTcoin_,r.Status_,r.Remark_,r.AppUser_,a.Name_ as AppName_,r.UpdateUser_,u.Name_ as UpdateName_,"
                + "r.UpdateDate_ from " + EXPENSE + " r left join s_ourinfo o on o.CorpNo_=r.CorpNo_ " + NAMES + " where 1=1");
        if (headIn.hasValue("UID_"))
            query.add("and r.UID_=?", headIn.getInt("UID_"));
        if (headIn.hasValue("CorpNo_"))
            query.add("and r.CorpNo_=?", headIn.getString("CorpNo_"));
        if (headIn.hasValue("Status_"))
            query.add("and r.Status_=?", headIn.getInt("Status_"));
        if (headIn.hasValue("TBDate_From"))
            query.add("and r.ExpenseDate_>=?", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            query.add("and r.ExpenseDate_<=?", headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (r.CorpNo_ like ? or o.ShortName_ like ?)", text, text);
        }
        DataSet dataOut = query.add("order by r.ExpenseDate_,r.UID_").open();
        // As in SearchPay, an empty result is an error only when a UID_ was asked for.
        if (headIn.hasValue("UID_") && dataOut.eof())
            throw new WorkingException(String.format("消费记录 %s 不存在", headIn.getString("UID_")));
        return dataOut.setOk();
    }

    /** 登记帐套 CorpNo_ 的消费（待审核），消费日期为今天 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "ExpenseTcoin_", name = "消费金额")
    public DataSet ExpenseAppend(IHandle handle, DataRow headIn) throws WorkingException {
        if (new ParamQuery("select CorpNo_ from s_ourinfo where CorpNo_=?", headIn.getString("CorpNo_")).open().eof())
            throw new WorkingException(String.format("帐套 %s 不存在", headIn.getString("CorpNo_")));
        // ExpenseDate_ is used when given, otherwise today. The record starts pending and leaves
        // the balance alone.
        new ParamQuery("insert into " + EXPENSE + " (CorpNo_,ExpenseDate_,ExpenseProject_,ExpenseTcoin_,Status_,Remark_,"
                + "AppUser_,AppDate_) values (?,?,?,?,0,?,?,?)", headIn.getString("CorpNo_"),
                headIn.hasValue("ExpenseDate_") ? headIn.getFastDate("ExpenseDate_") : new FastDate(),
                headIn.getInt("ExpenseProject_"), checkNumber(headIn.getString("ExpenseTcoin_"), "消费金额"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime()).execute();
        return new DataSet().setOk();
    }

    /** 修改待审核的消费 UID_ 的项目、金额与备注 */
    @DataValidate(value = "UID_", name = "消费记录UID")
    @DataValidate(value = "ExpenseTcoin_", name = "消费金额")
    public DataSet ExpenseModify(IHandle handle, DataRow headIn) throws WorkingException {
        // ExpenseProject_ and Remark_ are always overwritten. Status_=0 in the where clause limits
        // edits to pending records, and zero affected rows also covers an unknown UID_.
        if (new ParamQuery("update " + EXPENSE + " set ExpenseProject_=?,ExpenseTcoin_=?,Remark_=? where UID_=? and Status_=0",
                headIn.getInt("ExpenseProject_"), checkNumber(headIn.getString("ExpenseTcoin_"), "消费金额"),
                headIn.getString("Remark_"), headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException("只能修改待审核的消费记录");
        return new DataSet().setOk();
    }

    /** 删除待审核的消费 UID_ */
    @DataValidate(value = "UID_", name = "消费记录UID")
    public DataSet ExpenseDelete(IHandle handle, DataRow headIn) throws WorkingException {
        if (new ParamQuery("delete from " + EXPENSE + " where UID_=? and Status_=0", headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException("只能删除待审核的消费记录");
        return new DataSet().setOk();
    }

    /** 审核消费 UID_：待审核者生效，自帐套余额扣除其金额 */
    @DataValidate(value = "UID_", name = "消费记录UID")
    public DataSet ExpenseExamine(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet old = new ParamQuery("select CorpNo_,Status_,ExpenseTcoin_ from " + EXPENSE + " where UID_=?",
                headIn.getInt("UID_")).open();
        if (old.eof())
            throw new WorkingException(String.format("消费记录 %s 不存在", headIn.getString("UID_")));
        if (old.getInt("Status_") != 0)
            throw new WorkingException("该消费记录已审核或作废，不能再审核");
        // The status condition makes a second concurrent review affect no rows, so the amount is
        // subtracted at most once.
        if (new ParamQuery("update " + EXPENSE + " set Status_=1,UpdateUser_=?,UpdateDate_=? where UID_=? and Status_=0",
                handle.getUserCode(), new Datetime(), headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException("该消费记录已审核或作废，不能再审核");
        // Example: reviewing an expense of 80 lowers Balance_ by 80.
        changeBalance(old.getString("CorpNo_"), -old.getDouble("ExpenseTcoin_"));
        return new DataSet().setOk();
    }

    /** 作废消费 UID_；已生效者将其金额退回帐套余额 */
    @DataValidate(value = "UID_", name = "消费记录UID")
    public DataSet ExpenseCancel(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet old = new ParamQuery("select CorpNo_,Status_,ExpenseTcoin_ from " + EXPENSE + " where UID_=?",
                headIn.getInt("UID_")).open();
        if (old.eof())
            throw new WorkingException(String.format("消费记录 %s 不存在", headIn.getString("UID_")));
        if (old.getInt("Status_") == 2)
            throw new WorkingException("该消费记录已作废");
        if (new ParamQuery("update " + EXPENSE + " set Status_=2,UpdateUser_=?,UpdateDate_=? where UID_=? and Status_=?",
                handle.getUserCode(), new Datetime(), headIn.getInt("UID_"), old.getInt("Status_")).execute() == 0)
            throw new WorkingException("该消费记录已作废");
        // An effective expense is refunded to the balance; a pending one is voided without any
        // balance change.
        if (old.getInt("Status_") == 1)
            changeBalance(old.getString("CorpNo_"), old.getDouble("ExpenseTcoin_"));
        return new DataSet().setOk();
    }

    // ---------------- 账单 ----------------

    /**
     * 平台费用账单：各帐套每月的期初 InitAmount_、缴费 InAmount_、消费 OutAmount_、期末 EndAmount_ 与代交帐套的垫付 PadPayment_，
     * 及当月的收费标准 CharsgeYM_、Tcoin_、Free_ 与下次缴费年月 PaymentDate_；条件 CorpNo_ 与 YM_（单月），或 search、Status_、
     * PaymentType_、期末余额 EndAmount_（0 等于 0、1 大于 0、2 小于 0）、年月 YMFrom_～YMEnd_、PaymentDate_
     */
    public DataSet serviceBill(IHandle handle, DataRow headIn) throws WorkingException {
        ParamQuery query = new ParamQuery("select o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_,o.InnerRemark_,"
                + "o.PayCorpNo_,o.PayShortName_ from s_ourinfo o where 1=1");
        // Only CorpNo_, Status_ and PaymentType_ are carried over, and search is renamed
        // SearchText_, so addCorpFilters sees exactly these conditions.
        DataRow filter = new DataRow().copyValues(headIn, "CorpNo_", "Status_", "PaymentType_");
        if (headIn.hasValue("search"))
            filter.setValue("SearchText_", headIn.getString("search"));
        addCorpFilters(query, filter);
        String ym = new Datetime().getYearMonth();
        // YM_ fixes both ends to one month. Otherwise the range starts at YMFrom_ or, when that is
        // absent, at each corp's AppDate_ month. It ends at YMEnd_ or the current month.
        String from = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.hasValue("YMFrom_") ? headIn.getString("YMFrom_") : null;
        String to = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.hasValue("YMEnd_") ? headIn.getString("YMEnd_") : ym;
        DataSet dataOut = new DataSet();
        for (DataRow corp : query.add("order by o.CorpNo_").open()) {
            String first = from != null ? checkYearMonth(from) : corp.getDatetime("AppDate_").getYearMonth();
            // Year-months are walked as yyyyMM text, whose string order matches time order. The
            // end is checked in the loop condition, so an invalid end throws on the first test. A
            // start after the end yields no bills for that corp.
            for (String month = first; month.compareTo(checkYearMonth(to)) <= 0; month = nextMonth(month)) {
                DataRow bill = bill(corp, month);
                // EndAmount_ 0 keeps zero balances, 1 keeps positive ones, and any other value
                // keeps negative ones. Example: filter 1 with an end of -50 skips the month.
                if (headIn.hasValue("EndAmount_")) {
                    int sign = headIn.getInt("EndAmount_");
                    double end = bill.getDouble("EndAmount_");
                    if (sign == 0 ? end != 0 : sign == 1 ? end <= 0 : end >= 0)
                        continue;
                }
                // PaymentDate_ is compared as text with the bill's next standard month, so months
                // with no later standard are dropped whenever this filter is set.
                if (headIn.hasValue("PaymentDate_") && !headIn.getString("PaymentDate_").equals(bill.getString("PaymentDate_")))
                    continue;
                // Copies every bill field into a new output record.
                dataOut.append().current().items().putAll(bill.items());
            }
        }
        return dataOut.setOk();
    }

    /** 帐套 corp 在 month 的账单 */
    static DataRow bill(DataRow corp, String month) {
        String corpNo = corp.getString("CorpNo_");
        // Month bounds as yyyy-MM-01 text: the first day of this month and the first day of the
        // next.
        String begin = month.substring(0, 4) + "-" + month.substring(4) + "-01";
        String end = nextMonth(month).substring(0, 4) + "-" + nextMonth(month).substring(4) + "-01";
        // Only effective records (Status_ 1) count. Totals before the month give the opening
        // balance and totals within it give the month's in and out, independent of the stored
        // Balance_.
        DataSet sums = new ParamQuery("select"
                + " (select coalesce(sum(PayTcoin_),0) from " + PAY + " where CorpNo_=? and Status_=1 and PayDate_<?) as PayBefore,"
                + " (select coalesce(sum(ExpenseTcoin_),0) from " + EXPENSE + " where CorpNo_=? and Status_=1 and ExpenseDate_<?) as ExpenseBefore,"
                + " (select coalesce(sum(PayTcoin_),0) from " + PAY + " where CorpNo_=? and Status_=1 and PayDate_>=? and PayDate_<?) as InAmount_,"
                + " (select coalesce(sum(ExpenseTcoin_),0) from " + EXPENSE + " where CorpNo_=? and Status_=1 and ExpenseDate_>=? and ExpenseDate_<?) as OutAmount_",
                corpNo, begin, corpNo, begin, corpNo, begin, end, corpNo, begin, end).open();
        // The corp's descriptive columns are copied in so each month row stands on its own.
        DataRow bill = new DataRow().copyValues(corp, "CorpNo_", "ShortName_", "AppDate_", "PaymentType_", "InnerRemark_",
                "PayCorpNo_", "PayShortName_");
        // Example: earlier pays of 500 and expenses of 200 give InitAmount_ 300. With 100 paid and
        // 450 spent this month, EndAmount_ is -50, and PadPayment_ becomes 50 for PaymentType_ 3,
        // otherwise 0.
        double init = sums.getDouble("PayBefore") - sums.getDouble("ExpenseBefore");
        double endAmount = init + sums.getDouble("InAmount_") - sums.getDouble("OutAmount_");
        bill.setValue("CheckOutYM_", month).setValue("InitAmount_", init).setValue("InAmount_", sums.getDouble("InAmount_"))
                .setValue("OutAmount_", sums.getDouble("OutAmount_")).setValue("EndAmount_", endAmount)
                .setValue("PadPayment_", corp.getInt("PaymentType_") == 3 && endAmount < 0 ? -endAmount : 0);
        // The standard in force is the latest one starting on or before the month. Without one,
        // CharsgeYM_ is empty, Tcoin_ is 0 and Free_ is false.
        DataSet standard = new ParamQuery("select StartYM_,Tcoin_,Free_ from " + STANDARD
                + " where CorpNo_=? and StartYM_<=? order by StartYM_ desc limit 1", corpNo, month).open();
        bill.setValue("CharsgeYM_", standard.eof() ? "" : standard.getString("StartYM_"))
                .setValue("Tcoin_", standard.eof() ? 0 : standard.getDouble("Tcoin_"))
                .setValue("Free_", !standard.eof() && standard.getBoolean("Free_"));
        // PaymentDate_ is the first start month after this one, or empty when none follows.
        DataSet next = new ParamQuery("select StartYM_ from " + STANDARD + " where CorpNo_=? and StartYM_>? order by StartYM_ limit 1",
                corpNo, month).open();
        bill.setValue("PaymentDate_", next.eof() ? "" : next.getString("StartYM_"));
        return bill;
    }

    static String nextMonth(String ym) {
        // Expects yyyyMM. Month 12 rolls over to month 01 of the next year; other months add one
        // with two-digit padding.
        int year = Integer.parseInt(ym.substring(0, 4));
        int month = Integer.parseInt(ym.substring(4)) + 1;
        return month > 12 ? String.format("%04d01", year + 1) : String.format("%04d%02d", year, month);
    }

    /** 帐套 CorpNo（或本帐套）在日期 FromDate～ToDate 已生效的缴费 */
    public DataSet serviceBillDetailP(IHandle handle, DataRow headIn) {
        // CorpNo (without underscore) selects the corp, falling back to the caller's own corp.
        // Both date bounds are inclusive.
        ParamQuery query = payQuery().add("and r.Status_=1 and r.CorpNo_=?",
                headIn.hasValue("CorpNo") ? headIn.getString("CorpNo") : handle.getCorpNo());
        if (headIn.hasValue("FromDate"))
            query.add("and r.PayDate_>=?", headIn.getFastDate("FromDate"));
        if (headIn.hasValue("ToDate"))
            query.add("and r.PayDate_<=?", headIn.getFastDate("ToDate"));
        return query.add("order by r.PayDate_,r.UID_").open().setOk();
    }

    /** 帐套 CorpNo（或本帐套）在日期 FromDate～ToDate 已生效的消费 */
    public DataSet serviceBillDetailE(IHandle handle, DataRow headIn) throws WorkingException {
        // Reuses ExpenseSearch with Status_ 1 so only effective expenses come back. The dates pass
        // through as text and are read there as dates.
        DataRow filter = DataRow.of("CorpNo_", headIn.hasValue("CorpNo") ? headIn.getString("CorpNo") : handle.getCorpNo(),
                "Status_", 1);
        if (headIn.hasValue("FromDate"))
            filter.setValue("TBDate_From", headIn.getString("FromDate"));
        if (headIn.hasValue("ToDate"))
            filter.setValue("TBDate_To", headIn.getString("ToDate"));
        return ExpenseSearch(handle, filter);
    }

    /** 本帐套的账单：YM_ 单月，或 search（年月 yyyyMM）；皆无时为开帐以来各月 */
    public DataSet clientBill(IHandle handle, DataRow headIn) throws WorkingException {
        // Always uses the caller's own corp. A trimmed search value is treated as a single YM_ and
        // validated by serviceBill.
        DataRow filter = DataRow.of("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("YM_"))
            filter.setValue("YM_", headIn.getString("YM_"));
        else if (headIn.hasValue("search"))
            filter.setValue("YM_", headIn.getString("search").trim());
        return serviceBill(handle, filter);
    }

    /** 本帐套在日期 FromDate～ToDate 已生效的缴费 */
    public DataSet clientBillDetailP(IHandle handle, DataRow headIn) {
        // Only the dates are forwarded, so no CorpNo reaches serviceBillDetailP and the caller's
        // own corp is used.
        return serviceBillDetailP(handle, DataRow.of("FromDate", headIn.getString("FromDate"), "ToDate", headIn.getString("ToDate")));
    }

    /** 本帐套在日期 FromDate～ToDate 已生效的消费 */
    public DataSet clientBillDetailE(IHandle handle, DataRow headIn) throws WorkingException {
        // As with the pay detail, only the dates are forwarded, which fixes the corp to the
        // caller's own.
        return serviceBillDetailE(handle, DataRow.of("FromDate", headIn.getString("FromDate"), "ToDate", headIn.getString("ToDate")));
    }

    /** 帐套 CorpNo_（或本帐套）在年月 YM_ 之末已开通的选购菜单：MenuName_、MenuPrice_、OrderDate_ */
    @DataValidate(value = "YM_", name = "年月")
    public DataSet getOrderMenu(IHandle handle, DataRow headIn) throws WorkingException {
        // Moves to the next month and uses its first day as an exclusive bound, so orders through
        // the last day of YM_ are listed.
        String ym = nextMonth(checkYearMonth(headIn.getString("YM_")));
        return new ParamQuery("select o.MenuCode_,m.Name_ as MenuName_,m.Price_ as MenuPrice_,o.AppDate_ as OrderDate_"
                + " from s_menu_order o join s_menus m on m.Code_=o.MenuCode_ where o.CorpNo_=? and o.AppDate_<? order by o.AppDate_",
                headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo(),
                ym.substring(0, 4) + "-" + ym.substring(4) + "-01").open().setOk();
    }

    /** 藤币应收：统计年月 PaymentDate_ 需缴费（该月起有收费标准）的帐套之账单，应收 TotalTcoin_ 为其标准藤币 */
    @DataValidate(value = "PaymentDate_", name = "统计年月")
    public DataSet urgePayment(IHandle handle, DataRow headIn) throws WorkingException {
        String ym = checkYearMonth(headIn.getString("PaymentDate_"));
        DataSet dataOut = new DataSet();
        // Only corps with a non-free standard starting exactly in ym are included. Since start
        // months are kept distinct per corp, the bill's standard for ym is that one, and its
        // Tcoin_ becomes TotalTcoin_.
        for (DataRow corp : new ParamQuery("select o.CorpNo_,o.ShortName_,o.AppDate_,o.PaymentType_,o.InnerRemark_,"
                + "o.PayCorpNo_,o.PayShortName_ from s_ourinfo o where exists (select 1 from " + STANDARD
                + " s where s.CorpNo_=o.CorpNo_ and s.StartYM_=? and s.Free_=0) order by o.CorpNo_", ym).open()) {
            DataRow bill = bill(corp, ym);
            bill.setValue("TotalTcoin_", bill.getDouble("Tcoin_"));
            dataOut.append().current().items().putAll(bill.items());
        }
        return dataOut.setOk();
    }

    // ---------------- 共用 ----------------

    /** 帐套余额增减 amount */
    static void changeBalance(String corpNo, double amount) {
        // Adds in SQL rather than reading and writing back, so concurrent adjustments accumulate.
        // An unknown corp updates nothing and raises no error.
        new ParamQuery("update s_ourinfo set Balance_=Balance_+? where CorpNo_=?", amount, corpNo).execute();
    }

    /** yyyyMM 的年月 */
    static String checkYearMonth(String ym) throws WorkingException {
        // Four digits for the year and 01 to 12 for the month. The input is returned unchanged so
        // it can be used inside expressions.
        if (!ym.matches("\\d{4}(0[1-9]|1[0-2])"))
            throw new WorkingException(String.format("年月 %s 格式不正确，应为 yyyyMM", ym));
        return ym;
    }

    /** 数值文字，空白为 0 */
    static double checkNumber(String text, String title) throws WorkingException {
        // Blank text counts as 0. Example: " 12.5 " gives 12.5, while "abc" raises an error naming
        // the field title.
        if (Utils.isEmpty(text.trim()))
            return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new WorkingException(String.format("%s %s 不是数字", title, text));
        }
    }
}
