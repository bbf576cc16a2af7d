/*
 * Both append overloads end in one insert whose Level_ and Type_ columns hold enum ordinals, so
 * reordering or inserting constants here or in HistoryType changes the meaning of rows already
 * stored.
 */
package site.obvoro.mis.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Arrays;

/**
 * 操作日志的等级（日志被保存的期限），append 将一笔日志写入操作日志表 s_userlogs，Level_ 存其序号
 */
public enum HistoryLevel {
    Year1,
    Forever;

    /** 以系统日志写入当前用户的一笔操作日志 */
    public void append(IHandle handle, String log) {
        append(handle, HistoryType.系统日志, log);
    }

    /** 以指定类型写入当前用户的一笔操作日志 */
    public void append(IHandle handle, HistoryType type, String log) {
        // The log time comes from the database clock through now().
        MysqlQuery.execute("insert into s_userlogs (CorpNo_,AppUser_,Level_,Type_,Log_,AppDate_) values (?,?,?,?,?,now())",
                Arrays.asList(handle.getCorpNo(), handle.getUserCode(), ordinal(), type.ordinal(), log));
    }
}
