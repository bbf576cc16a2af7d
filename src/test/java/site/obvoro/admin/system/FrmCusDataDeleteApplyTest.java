/*
 * Tests how corp data deletion requests are processed. A SysAdmin user files requests through
 * TFrmSystemDataDelete, and FrmCusDataDeleteApply either carries a request out or voids it.
 * Request numbers are read over JDBC from s_corp_data_delete, taking the user's newest request.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmCusDataDeleteApplyTest extends WebTestBase {

    @Test
    void approvesOrVoidsADeletionRequest() throws Exception {
        createUser("dda01", "pass123", "SysAdmin", true);
        signIn("dda01", "pass123");
        // Inserts a supplier row so the first request has data to delete.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into SupInfo (CorpNo_,Code_,AppDate_) values ('000000',?,now())")) {
            ps.setString(1, "S" + System.nanoTime());
            ps.executeUpdate();
        }
        // chkSupInfo marks the supplier table for deletion, and the request number is then read as
        // the user's newest.
        postForm("TFrmSystemDataDelete", "opera", "1", "chkSupInfo", "1");
        String first = last("dda01");
        String list = postForm("FrmCusDataDeleteApply", "submit", "submit", "CorpNo_", "000000").body();
        assertTrue(list.contains(first), list);

        // Carrying out the request redirects and empties SupInfo for all of corp 000000, so the
        // count below is 0.
        assertEquals(302, get("FrmCusDataDeleteApply.delete?deleteNo=" + first).statusCode());
        String deleted = get("FrmCusDataDeleteApply").body();
        assertTrue(deleted.contains("删除成功！"), deleted);
        assertEquals(0, count("select count(*) from SupInfo where CorpNo_='000000'"));

        postForm("TFrmSystemDataDelete", "opera", "1", "chkCusInfo", "1");
        String second = last("dda01");
        get("FrmCusDataDeleteApply.invalid?deleteNo=" + second);
        String voided = get("FrmCusDataDeleteApply").body();
        assertTrue(voided.contains("该申请记录已作废！"), voided);
        get("FrmCusDataDeleteApply.delete?deleteNo=" + second);
        String refused = get("FrmCusDataDeleteApply").body();
        assertTrue(refused.contains("已作废，不可再处理"), refused);
        assertFalse(refused.contains(second + "'"));
    }

    /**
     * Returns DeleteNo_ of the user's newest request by UID_, and fails the test if there is none.
     */
    private static String last(String user) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select DeleteNo_ from s_corp_data_delete where AppUser_=? order by UID_ desc limit 1")) {
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /**
     * Runs a single-value count query and reads its first row.
     */
    private static int count(String sql) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
