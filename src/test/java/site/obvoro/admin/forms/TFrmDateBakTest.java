/*
 * Walks the data backup and sync page through its steps for one corp. It inserts a customer and a
 * document tagged per run, exports them as XML for today, finds a failed ERP sync row and changes
 * its status. Then it sets the read-write database name, lists documents for sync, queues one and
 * polls until its result is reported. execute runs plain parameterised SQL on a fresh connection.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmDateBakTest extends WebTestBase {

    @Test
    void backsUpTheCorpsDataAndSyncsDocuments() throws Exception {
        String today = new FastDate().toString();
        // Base-36 nanoTime gives a short tag that keeps codes unique across runs; for example 1295
        // becomes "zz".
        String tag = Long.toString(System.nanoTime(), 36);
        createUser("bak01", "pass123", "SysAdmin", false);
        signIn("bak01", "pass123");
        // now() dates both rows today, so the today-only ranges below pick them up.
        execute("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,AppDate_) values ('000000',?,'甲客户','甲客户公司',now())", "C" + tag);
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,SalesCode_,TOriAmount_,Status_) values ('000000','BC',?,now(),'bak01',12.5,1)", "BC" + tag);

        assertTrue(get("TFrmDateBak").body().contains("id=\"DateFrom_\""));
        String xml = get("TFrmDateBak.synchronize?fromDate=" + today + "&toDate=" + today).body();
        assertTrue(xml.contains("<cusinfo>") && xml.contains("C" + tag) && xml.contains("tbno=\"BC" + tag + "\""), xml);

        // A sync row with Status_ 2 for the document is expected to be listed with the failed
        // label by the search below.
        execute("insert into s_sync_erp_status (CorpNo_,ProjCode_,TBNo_,DataIn_,Status_,AppUser_,AppDate_) values ('000000','TranBC',?,'{}',2,'bak01',now())", "BC" + tag);
        String erp = postForm("TFrmDateBak.syncERP", "submit", "search", "TBNo_", "BC" + tag).body();
        assertTrue(erp.contains("BC" + tag) && erp.contains("执行失败"), erp);
        String uid = value("select UID_ from s_sync_erp_status where TBNo_=?", "BC" + tag);
        // The uid rides in the query string while the new Status_ comes in the form body.
        assertEquals(302, postForm("TFrmDateBak.modify?uid=" + uid, "opera", "modify", "Status_", "1").statusCode());
        assertTrue(get("TFrmDateBak.modify").body().contains("修改成功"));
        assertEquals("1", value("select Status_ from s_sync_erp_status where UID_=?", uid));

        // An empty Value_ is refused before rw_db is saved.
        assertTrue(postForm("TFrmDateBak.setRWDataBase", "opera", "save", "Value_", "").body().contains("同步数据库不允许为空！"));
        assertTrue(postForm("TFrmDateBak.setRWDataBase", "opera", "save", "Value_", "rw_db").body().contains("设置成功！"));
        String docs = postForm("TFrmDateBak.syncRW", "submit", "search", "DateFrom_", today, "DateTo_", today).body();
        assertTrue(docs.contains("BC" + tag), docs);

        // Each tbNos[] entry pairs the document number with BC, joined by a backtick.
        String queued = postForm("TFrmDateBak.appendToRW", "tbNos[]", "BC" + tag + "`BC").body();
        // Pulls the digits after messageId from the JSON text, with or without quotes around them.
        String messageId = queued.replaceAll(".*\"messageId\":\"?(\\d+).*", "$1");
        String status = "";
        // Polls up to 50 times every 200 ms, about 10 seconds, until the status JSON reports a
        // true result; on timeout the loop ends quietly and the final assertion decides.
        for (int i = 0; i < 50 && !status.contains("\"result\":true"); i++) {
            Thread.sleep(200);
            status = get("TFrmDateBak.loadSyncStatus?messageId=" + messageId).body();
        }
        // Reads the per-document result once polling ends.
        String result = get("TFrmDateBak.showSyncResult?messageId=" + URLEncoder.encode(messageId, StandardCharsets.UTF_8)).body();
        assertTrue(result.contains("BC" + tag) && result.contains("同步成功"), result);
    }

    /**
     * Binds each value in order to its ? placeholder, counting from 1, and runs the statement as
     * an update.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }
}
