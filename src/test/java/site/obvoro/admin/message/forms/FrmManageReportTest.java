/*
 * Tests the admin report-management pages. The static helper sends a message and inserts a
 * matching s_message_report row through plain JDBC, and FrmMyMessageTest reuses it. The test signs
 * in as admin, finds the report by its number in the list, opens the message detail, and saves a
 * judgement.
 */
package site.obvoro.admin.message.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.WebSession;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.start.WebTestBase;

class FrmManageReportTest extends WebTestBase {

    /** 用户 from 发给 to 一则消息，由 reporter 举报，返回消息编号 */
    static String reportedMessage(String from, String to, String reporter, String reportNo) throws Exception {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, from);
        // The subject carries the report number, so pages can be matched to this run's message.
        String msgId = new MVDefaultSender(from, "不当言论" + reportNo, "内容").send(() -> session, to);
        // The report row is written with status 0 and corp 000000, and it points at the message
        // just sent through msg_id_.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into s_message_report (report_no_,corp_no_,user_code_,msg_id_,desc_,status_,create_time_)"
                        + " values (?,'000000',?,?,'骚扰',0,now())")) {
            ps.setString(1, reportNo);
            ps.setString(2, reporter);
            ps.setString(3, msgId);
            ps.executeUpdate();
        }
        return msgId;
    }

    @Test
    void listsAndJudgesAReport() throws Exception {
        // The report number depends on the run time: a nanoTime of 12345678901234 gives
        // R678901234, which keeps it to at most nine digits after the R.
        String reportNo = "R" + System.nanoTime() % 1000000000L;
        String sender = createUser("mrtest01", "pass123", "SysAdmin", false);
        String msgId = reportedMessage(sender, "admin", "admin", reportNo);
        signIn("admin", "admin123");

        String list = get("FrmManageReport?SearchText_=" + reportNo).body();
        assertTrue(list.contains("FrmManageReport.content?msgId=" + msgId), list);
        String detail = get("FrmManageReport.content?msgId=" + msgId).body();
        // The detail page is expected to show the sender as 测试 followed by the user code, next to
        // the reported subject.
        assertTrue(detail.contains("测试mrtest01") && detail.contains("不当言论" + reportNo), detail);

        // The post carries no msgId, so it relies on the detail page opened just before in this
        // session. A 302 means the save redirected.
        assertEquals(302, postForm("FrmManageReport.content", "opera", "modify", "detail_", "已警告发送人").statusCode());
        // Filtering the list by msg_id_ shows both the success notice and the saved judgement
        // text.
        list = get("FrmManageReport?msg_id_=" + msgId).body();
        assertTrue(list.contains("保存成功") && list.contains("已警告发送人"), list);
    }
}
