/*
 * Returns one corp's s_vip_pay_tb records for a date window. search reads Date_From and Date_To
 * from headIn, filters by the caller's corp and an optional Type_, and opens the query sorted by
 * date. It then adds an AppName column to each row, looked up in UserList from AppUser_, before
 * returning the set. All values reach the SQL as ParamQuery placeholders.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 本帐套的藤币消费记录（表 s_vip_pay_tb）
 */
@Component
public class TAppVipPayTB implements IService {

    /** 消费日期 Date_From 至 Date_To 的记录，可选消费类型 Type_；各笔另有建档人员姓名 AppName */
    @DataValidate(value = "Date_From", name = "起始日期")
    @DataValidate(value = "Date_To", name = "截止日期")
    public DataSet search(IHandle handle, DataRow headIn) {
        // The corp comes from handle, not headIn, so a caller only gets its own corp's rows.
        // substring(0, 10) keeps the first ten characters of each bound and throws
        // StringIndexOutOfBoundsException on a shorter value. The end bound gets " 23:59:59"
        // appended so that rows timed later on the last day still fall inside between.
        ParamQuery query = new ParamQuery("select Date_,Type_,Amount_,Remark_,AppUser_,AppDate_ from s_vip_pay_tb")
                .add("where CorpNo_=? and Date_ between ? and ?", handle.getCorpNo(),
                        headIn.getString("Date_From").substring(0, 10), headIn.getString("Date_To").substring(0, 10) + " 23:59:59");
        // The Type_ filter is added only when headIn has a value for it, and getInt turns that
        // value into a number for the placeholder; without it, every type comes back.
        if (headIn.hasValue("Type_"))
            query.add("and Type_=?", headIn.getInt("Type_"));
        // order by is appended after the optional and-clause so that it stays last in the
        // statement.
        DataSet dataOut = query.add("order by Date_").open();
        // AppName is a computed column, not read from the table; it is set on each returned row
        // from its AppUser_ code.
        for (DataRow row : dataOut)
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
        // Puts the cursor back on the first record after the loop has walked the set.
        dataOut.first();
        // setOk marks the result as successful, and the same set is returned.
        return dataOut.setOk();
    }
}
