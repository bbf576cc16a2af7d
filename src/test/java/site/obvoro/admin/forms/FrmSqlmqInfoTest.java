/*
 * Drives the SQL-backed message queue admin page over HTTP. One test pushes a message, finds it by
 * its search text, changes its status in batch and checks that a later single change is refused.
 * The other test queues a job through another class, reads back the newest row id for that queue
 * and sets the waiting message again, then polls until its status becomes 2. Both tests read
 * status_ straight from the database through the shared status helper rather than trusting the
 * page.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.sqlmq.SqlmqQueue;
import cn.cerc.mis.core.WebSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.excel.QueueDeleteExcel;
import site.obvoro.start.WebTestBase;

class FrmSqlmqInfoTest extends WebTestBase {

    @Test
    void listsAMessageAndChangesItsStatus() throws Exception {
        // System.nanoTime makes the order text unique per run, so the search matches only this
        // message even when the table keeps rows from earlier runs.
        String order = "T" + System.nanoTime();
        // push returns the UID_ of the new row, which the list link and the later status reads are
        // keyed on.
        int uid = new SqlmqQueue("FrmSqlmqInfoTest").push(WebSession::new, "{\"code\":\"" + order + "\"}", order, "", 0);
        signIn("admin", "admin123");
        String page = get("FrmSqlmqInfo?submit=1&SearchText_=" + order).body();
        assertTrue(page.contains("FrmSqlmqInfo.modify?UID_=" + uid), page);
        assertTrue(page.contains("<span>待消费</span>"), page);

        // The batch form takes a comma list of UIDs in checkBoxName and the target status in
        // opera; opera 4 is then read back as status_ 4.
        postForm("FrmSqlmqInfo.batchModify", "checkBoxName", uid + ",0", "opera", "4");
        assertEquals(4, status(uid));
        // Once status_ is 4, a single change back to 0 must be refused with a message and leave
        // the row at 4.
        page = get("FrmSqlmqInfo.modify?UID_=" + uid + "&opera=modify&status_=0").body();
        assertTrue(page.contains("不能修改已作废的数据"), page);
        assertEquals(4, status(uid));
    }

    @Test
    void aWaitingMessageSetAgainRunsAtOnce() throws Exception {
        // The append queues a message under queue_ QueueDeleteExcel; taking max(UID_) assumes
        // nothing else adds a row to that queue between the append and the read.
        new QueueDeleteExcel().append("none/" + System.nanoTime() + ".xls");
        int uid;
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select max(UID_) from s_sqlmq_info where queue_='QueueDeleteExcel'")) {
            ResultSet rs = ps.executeQuery();
            rs.next();
            uid = rs.getInt(1);
        }
        signIn("admin", "admin123");
        // After this 1.5 second pause the message is still expected at status 0, so it must not
        // have been consumed yet.
        Thread.sleep(1500);
        assertEquals(0, status(uid));
        String page = get("FrmSqlmqInfo.modify?UID_=" + uid + "&opera=modify&status_=0").body();
        // An empty body is accepted as well as the success message.
        assertTrue(page.contains("修改成功") || page.isEmpty(), page);
        // Polls every 100 ms for at most 50 tries, about 5 seconds, and stops as soon as status_
        // reaches 2.
        for (int i = 0; i < 50 && status(uid) != 2; i++)
            Thread.sleep(100);
        assertEquals(2, status(uid));
    }

    /**
     * Reads status_ for one UID_ on a fresh connection; rs.next is not checked, so an absent UID_
     * ends in a SQLException from getInt rather than a default value.
     */
    static int status(int uid) throws Exception {
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement("select status_ from s_sqlmq_info where UID_=?")) {
            ps.setInt(1, uid);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
