/*
 * Logs one SMS per call by inserting into s_notify_history the recipient, number and text, with
 * the caller's corp and user as sender and the database's now() as the time.
 */
package site.obvoro.common.oa.sms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Arrays;

/**
 * 短信发送历史：记录发给哪位用户、哪个手机的什么内容，由谁发出
 */
public class NotifyHistory {

    public static void append(IHandle handle, String userCode, String mobile, String text) {
        MysqlQuery.execute("insert into s_notify_history (CorpNo_,UserCode_,Mobile_,Content_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,now())",
                Arrays.asList(handle.getCorpNo(), userCode, mobile, text, handle.getUserCode()));
    }
}
