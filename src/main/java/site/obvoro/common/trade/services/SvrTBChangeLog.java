/*
 * Searches the book's change log of document fields, newest first, and then adds each user's name.
 * Optional filters cover a date range, a user, text in the document number or log, and a cap on
 * the number of records.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 单据变更日志：单据单价、数量、交期等栏位的变更记录（表 t_tbchangelog）
 */
@Component
public class SvrTBChangeLog implements IService {

    /**
     * 本帐套的变更日志 AppUser_、AppName_、AppDate_、TBNo_、It_、FieldName_、Log_、OldValue_、NewValue_，新的在前。
     * 可选条件：DateFrom_、DateTo_（yyyy-MM-dd，含当天）、AppUser_、SearchText_（单号或内容包含）、MaxRecord_（最多笔数）
     */
    public DataSet SearchTBChangeLog(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select AppUser_,AppDate_,TBNo_,It_,FieldName_,Log_,OldValue_,NewValue_"
                + " from t_tbchangelog where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("DateFrom_"))
            query.add("and AppDate_>=?", headIn.getString("DateFrom_"));
        if (headIn.hasValue("DateTo_"))
            query.add("and AppDate_<date_add(?, interval 1 day)", headIn.getString("DateTo_"));
        if (headIn.hasValue("AppUser_"))
            query.add("and AppUser_=?", headIn.getString("AppUser_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            // The same pattern is bound twice, once for each column.
            query.add("and (TBNo_ like ? or Log_ like ?)", text, text);
        }
        query.add("order by AppDate_ desc, UID_ desc");
        // The limit follows the ordering, so it keeps the newest records; a cap of zero or less
        // returns all of them.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        for (DataRow row : dataOut)
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        dataOut.first();
        return dataOut.setOk();
    }
}
