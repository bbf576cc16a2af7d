/*
 * Lists the caller's account's SMS send history from s_notify_history, newest first, capped at
 * MaxRecord_ rows. Filters are built with SqlWhere, and the limit is bound after them. Each row
 * gets display names for the sending user and the receiving user from the UserList cache.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 本帐套的简讯（短信）发送记录，取自短信发送历史 s_notify_history
 */
@Component
public class TAppSendMsg implements IService {

    /** 条件：SearchText_（手机号码或内容）、TBDate_From 至 TBDate_To（发送日）、MaxRecord_（最多笔数，默认500） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Every query is limited to the caller's account.
        SqlWhere where = new SqlWhere().eq("CorpNo_", handle.getCorpNo());
        // The same text is tried against the mobile number and the content, joined with or.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("Mobile_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("Content_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        // Only the first 10 characters, the date, are kept as the lower bound.
        if (headIn.hasValue("TBDate_From"))
            where.gte("AppDate_", headIn.getString("TBDate_From").substring(0, 10));
        // The upper bound gets 23:59:59 appended, so messages from the whole end day are included.
        if (headIn.hasValue("TBDate_To"))
            where.lte("AppDate_", headIn.getString("TBDate_To").substring(0, 10) + " 23:59:59");
        // build fills params in placeholder order. The limit value is added afterwards, so it
        // binds to the trailing limit placeholder.
        List<Object> params = new ArrayList<>();
        String sql = "select AppDate_ as TBDate_,Mobile_ as Tel_,Content_,AppUser_,UserCode_ from s_notify_history where "
                + where.build(params) + " order by UID_ desc limit ?";
        // Without MaxRecord_, at most 500 rows are returned.
        params.add(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        DataSet dataOut = new ParamQuery(sql, params.toArray()).open();
        for (DataRow row : dataOut) {
            // AppName is the sender's name and GetMan_ the recipient's, both looked up by user
            // code.
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
            row.setValue("GetMan_", UserList.getName(row.getString("UserCode_")));
        }
        return dataOut.setOk();
    }
}
