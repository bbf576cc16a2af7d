/*
 * Serves the simple bookkeeping records of the caller's account set through two date queries and
 * two state changes. Every statement filters on CorpNo_ from the handle, so no call touches
 * another set's rows. delete removes only drafts and cancel only turns effective records back into
 * drafts. Both detect a wrong state or an unknown number from zero affected rows and then throw
 * WorkingException.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 店铺的简易记账（表 s_simple_bookkeeping）：每笔营业记录为草稿（Status_ 0）或生效（1）
 */
@Component
public class SvrSimpleBookKeeping implements IService {

    /** 本帐套在记账日期 TBDate_From～TBDate_To 每日生效记录的金额 Amount_ 与客户数 CusNum_ */
    @DataValidate(value = "TBDate_From", name = "起始日期")
    @DataValidate(value = "TBDate_To", name = "截止日期")
    public DataSet searchlastSevenDayCount(IHandle handle, DataRow headIn) {
        // Groups effective rows by date, newest first. Amount_ sums the amounts and CusNum_ counts
        // distinct mobile numbers, so a customer with three entries on one day counts once. Days
        // without effective rows are absent rather than zero.
        return new ParamQuery("select TBDate_,sum(Amount_) as Amount_,count(distinct Mobile_) as CusNum_ from s_simple_bookkeeping"
                + " where CorpNo_=? and Status_=1 and TBDate_ between ? and ? group by TBDate_ order by TBDate_ desc",
                handle.getCorpNo(), headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")).open().setOk();
    }

    /** 本帐套记账日期 TBDate_ 状态为 Status_ 的记录 */
    @DataValidate(value = "TBDate_", name = "记账日期")
    @DataValidate(value = "Status_", name = "状态")
    public DataSet searchDailyCount(IHandle handle, DataRow headIn) {
        // Ordered by BookNo_.
        return new ParamQuery("select * from s_simple_bookkeeping where CorpNo_=? and TBDate_=? and Status_=? order by BookNo_",
                handle.getCorpNo(), headIn.getFastDate("TBDate_"), headIn.getInt("Status_")).open().setOk();
    }

    /** 删除草稿 BookNo_ */
    @DataValidate(value = "BookNo_", name = "编号")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // With Status_=0 in the WHERE clause, an effective record or an unknown number deletes
        // nothing. Zero rows then raise the same error for both cases.
        if (new ParamQuery("delete from s_simple_bookkeeping where CorpNo_=? and BookNo_=? and Status_=0", handle.getCorpNo(),
                headIn.getString("BookNo_")).execute() == 0)
            throw new WorkingException(String.format("编号 %s 不是草稿，不能删除", headIn.getString("BookNo_")));
        return new DataSet().setOk();
    }

    /** 撤销生效的记录 BookNo_，回到草稿 */
    @DataValidate(value = "BookNo_", name = "编号")
    public DataSet cancel(IHandle handle, DataRow headIn) throws WorkingException {
        // Only a row with Status_ 1 changes. A draft or an unknown number updates zero rows and
        // raises the error.
        if (new ParamQuery("update s_simple_bookkeeping set Status_=0 where CorpNo_=? and BookNo_=? and Status_=1",
                handle.getCorpNo(), headIn.getString("BookNo_")).execute() == 0)
            throw new WorkingException(String.format("编号 %s 未生效，不能撤销", headIn.getString("BookNo_")));
        return new DataSet().setOk();
    }
}
