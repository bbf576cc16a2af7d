/*
 * Queries the operation log and the menu execution log of the session's account set, and counts
 * recent activity. Search and searchUserMenuLogsDetail both add optional clauses to one
 * ParamQuery, then post-process each row to add a display name from the UserList cache. Search
 * also translates levels between the stored index and months through LEVEL_MONTHS, in both
 * directions. searchUserMenuLogs packs three counts into one query.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.mis.other.HistoryType;

/**
 * 用户的操作日志与菜单执行日志
 */
@Component
public class SvrUserLogs implements IService {
    /** 操作日志表 */
    public static final String TABLE = "s_userlogs";
    /** 菜单执行日志表 */
    public static final String MENU_LOGS = "s_menu_logs";
    /** 各日志等级（HistoryLevel 的序号）保存的月数 */
    private static final int[] LEVEL_MONTHS = { 12, 36 };

    /**
     * 本帐套用户 AppUser_（未指定时为当前用户）的日志 AppDate_、AppName_、Type_、Level_（保存月数）、Log_，新的在前。
     * 可选条件：DateFrom_、DateTo_（yyyy-MM-dd，含当天）、Type_（HistoryType 的序号）、Level_（保存月数）、
     * SearchText_（日志内容包含）、MaxRecord_（最多笔数）
     */
    public DataSet Search(IHandle handle, DataRow headIn) {
        // A blank AppUser_ falls back to the session user, and the account set always comes from
        // the session.
        String userCode = headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : handle.getUserCode();
        ParamQuery query = new ParamQuery(
                String.format("select AppDate_,AppUser_,Level_,Type_,Log_ from %s where CorpNo_=? and AppUser_=?", TABLE),
                handle.getCorpNo(), userCode);
        if (headIn.hasValue("DateFrom_"))
            query.add("and AppDate_>=?", headIn.getString("DateFrom_"));
        if (headIn.hasValue("DateTo_"))
            query.add("and AppDate_<date_add(?, interval 1 day)", headIn.getString("DateTo_"));
        if (headIn.hasValue("Type_"))
            query.add("and Type_=?", headIn.getInt("Type_"));
        if (headIn.hasValue("Level_")) {
            // Months are translated back to the stored index; for example 36 becomes 1, while a
            // value not in the table stays -1.
            int level = -1;
            for (int i = 0; i < LEVEL_MONTHS.length; i++)
                level = LEVEL_MONTHS[i] == headIn.getInt("Level_") ? i : level;
            query.add("and Level_=?", level);
        }
        if (headIn.hasValue("SearchText_"))
            query.add("and Log_ like ?", "%" + headIn.getString("SearchText_") + "%");
        // UID_ breaks ties between rows with the same AppDate_, keeping the order, and what the
        // limit cuts off, stable.
        query.add("order by AppDate_ desc, UID_ desc");
        // The limit applies only when MaxRecord_ is positive; 0 or an absent value returns every
        // matching row.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        for (DataRow row : dataOut) {
            int level = row.getInt("Level_");
            // The stored index is shown as months, and an index beyond the table is passed through
            // unchanged; for example 1 becomes 36, while 2 stays 2.
            row.setValue("Level_", level < LEVEL_MONTHS.length ? LEVEL_MONTHS[level] : level);
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 本帐套的菜单执行日志 exec_date_、exec_name_（执行人）、log_、times_（毫秒），新的在前。
     * 可选条件：UserCode_（执行人帐号）、DateFrom_、DateTo_（yyyy-MM-dd，含当天）、SearchText_（执行记录包含）
     */
    public DataSet searchUserMenuLogsDetail(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery(
                String.format("select exec_date_,user_code_,log_,times_ from %s where corp_no_=?", MENU_LOGS),
                handle.getCorpNo());
        if (headIn.hasValue("UserCode_"))
            query.add("and user_code_=?", headIn.getString("UserCode_"));
        if (headIn.hasValue("DateFrom_"))
            query.add("and exec_date_>=?", headIn.getString("DateFrom_"));
        if (headIn.hasValue("DateTo_"))
            query.add("and exec_date_<date_add(?, interval 1 day)", headIn.getString("DateTo_"));
        if (headIn.hasValue("SearchText_"))
            query.add("and log_ like ?", "%" + headIn.getString("SearchText_") + "%");
        // Newest first, with UID_ breaking ties as in Search.
        DataSet dataOut = query.add("order by exec_date_ desc, UID_ desc").open();
        for (DataRow row : dataOut)
            row.setValue("exec_name_", UserList.getName(row.getString("user_code_")));
        dataOut.first();
        return dataOut.setOk();
    }

    /**
     * 本帐套用户 UserCode_ 最近7天执行菜单、导出文件、打印报表的次数：MenuCount、ExportCount、PrintCount
     */
    public DataSet searchUserMenuLogs(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        String userCode = headIn.getString("UserCode_");
        // One scalar subquery template is used twice, with a different Type_ each time; each add()
        // appends its three parameters in the order of the placeholders.
        String logs = String.format("(select count(*) from %s where CorpNo_=? and AppUser_=? and Type_=?"
                + " and AppDate_>=curdate()-interval 7 day)", TABLE);
        // A single select of three scalar subqueries returns exactly one row; the seven-day window
        // starts at midnight seven days before today.
        DataSet counts = new ParamQuery(String.format("select (select count(*) from %s where corp_no_=? and user_code_=?"
                + " and exec_date_>=curdate()-interval 7 day) MenuCount,", MENU_LOGS), corpNo, userCode)
                .add(logs + " ExportCount,", corpNo, userCode, HistoryType.导出日志.ordinal())
                .add(logs + " PrintCount", corpNo, userCode, HistoryType.打印日志.ordinal()).open();
        DataSet dataOut = new DataSet();
        // The one result row is copied into the head.
        dataOut.head().copyValues(counts.current());
        return dataOut.setOk();
    }
}
