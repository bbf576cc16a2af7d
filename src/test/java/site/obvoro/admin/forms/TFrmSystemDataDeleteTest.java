/*
 * Checks the system data delete form. A super user's ticked boxes are stored as a pending request
 * row, and an ordinary user gets a refusal with no checkboxes. The two tests differ in the last
 * createUser flag, which decides the outcome.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmSystemDataDeleteTest extends WebTestBase {

    @Test
    void superUserSubmitsTheTickedItems() throws Exception {
        createUser("sdd01", "pass123", "SysAdmin", true);
        signIn("sdd01", "pass123");
        String page = get("TFrmSystemDataDelete").body();
        assertTrue(page.contains("name=\"chkCusInfo\""), page);
        assertTrue(page.contains("name=\"dateTo\""));

        // Only chkCusInfo is ticked among the data boxes, and dateTo is expected back unchanged in
        // TranDate_ of the stored row.
        String done = postForm("TFrmSystemDataDelete", "opera", "1", "chkCusInfo", "1", "chkDeleteTo", "1", "dateTo",
                "2026-01-31").body();
        assertTrue(done.contains("您的删除已提交给后台"), done);
        // The newest row of this user is read, so rows left by earlier runs do not matter.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select ChkCus_,ChkPart_,TranDate_,Status_ from s_corp_data_delete where AppUser_='sdd01' order by UID_ desc")) {
            // The result set is not declared as a resource; it is closed together with the
            // statement.
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            // The part box was never posted, so it reads false, and Status_ is expected to be 0
            // for the request just submitted.
            assertFalse(rs.getBoolean(2));
            assertEquals("2026-01-31", rs.getString(3));
            assertEquals(0, rs.getInt(4));
        }
    }

    @Test
    void otherUsersGetNoItems() throws Exception {
        createUser("sdd02", "pass123", "SysAdmin", false);
        signIn("sdd02", "pass123");
        String page = postForm("TFrmSystemDataDelete", "opera", "1", "chkCusInfo", "1").body();
        assertTrue(page.contains("对不起，您不是超级用户，无法执行此功能！"), page);
        assertFalse(page.contains("name=\"chkCusInfo\""));
    }
}
