/*
 * Lists and updates the book's records of document syncs with the ERP. download builds its query
 * step by step, adding a condition for each filter present in headIn, and then fills in each row's
 * user name from the user cache. modify checks the range of a new status and then sets it on one
 * record.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 与 ERP 的单据同步记录（表 s_sync_erp_status）：Status_ 0 等待同步、1 同步成功、2 执行失败
 */
@Component
public class TAppSyncERPStatus implements IService {

    /**
     * 本帐套的同步记录 UID_、ProjCode_、TBNo_、DataIn_、ShortDataIn_（前 50 字）、Status_、AppUser_、AppName_、AppDate_，
     * 新的在前。可选条件：UID_、AppDateFrom_、AppDateTo_（含当天）、TBNo_、Status_、ProjCode_、DataIn_（包含）
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select UID_,ProjCode_,TBNo_,DataIn_,left(DataIn_,50) as ShortDataIn_,Status_,"
                + "AppUser_,AppDate_ from s_sync_erp_status where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("UID_"))
            query.add("and UID_=?", headIn.getInt("UID_"));
        if (headIn.hasValue("AppDateFrom_"))
            query.add("and AppDate_>=?", headIn.getString("AppDateFrom_"));
        // Comparing with the day after AppDateTo_ takes in every time on that day itself.
        if (headIn.hasValue("AppDateTo_"))
            query.add("and AppDate_<date_add(?, interval 1 day)", headIn.getString("AppDateTo_"));
        // Field names come only from this fixed array, so the formatted SQL holds no input; the
        // values are bound as strings.
        for (String field : new String[] { "TBNo_", "Status_", "ProjCode_" }) {
            if (headIn.hasValue(field))
                query.add(String.format("and %s=?", field), headIn.getString(field));
        }
        if (headIn.hasValue("DataIn_"))
            query.add("and DataIn_ like ?", "%" + headIn.getString("DataIn_") + "%");
        DataSet dataOut = query.add("order by AppDate_ desc,UID_ desc").open();
        // AppName_ is not a table column; it is set here from the user cache for each row.
        for (DataRow row : dataOut)
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        // Puts the cursor back on the first row after the loop.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 修改本帐套同步记录 UID_ 的状态 Status_（0 至 2） */
    @DataValidate(value = "UID_", name = "同步记录")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        int status = headIn.getInt("Status_");
        if (status < 0 || status > 2)
            throw new WorkingException("同步状态不正确");
        // Zero updated rows means this book has no record with that UID_.
        if (new ParamQuery("update s_sync_erp_status set Status_=? where CorpNo_=? and UID_=?", status,
                handle.getCorpNo(), headIn.getInt("UID_")).execute() == 0)
            throw new WorkingException(String.format("未查询到同步记录 %s", headIn.getString("UID_")));
        return true;
    }
}
