/*
 * Seeds two draft BC documents for corp 000000, one with AppUser_ admin and one with another user,
 * then signs in as admin. It checks that the drafts page names the sales type with a link to its
 * numbers, and that the number list shows only admin's document along with the user names.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMyGraftTBTest extends WebTestBase {

    @Test
    void listsOnlyTheUsersOwnDraftsByTypeAndTheirNumbers() throws Exception {
        // Taking nanoTime modulo 10^12 keeps document numbers apart between runs, and appending
        // each user code makes the two seeded rows differ.
        String tbNo = "BC" + System.nanoTime() % 1000000000000L;
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_,AppUser_,UpdateUser_) values ('000000','BC',?,now(),0,?,?)")) {
            for (String user : new String[] { "admin", "other" }) {
                ps.setString(1, tbNo + user);
                ps.setString(2, user);
                ps.setString(3, createUser("graft02", "pass123", "SysAdmin", false));
                ps.executeUpdate();
            }
        }
        signIn("admin", "admin123");
        String page = get("FrmMyGraftTB").body();
        assertTrue(page.contains("销售单") && page.contains("FrmMyGraftTB.showTBNumDetail"), page);
        page = get("FrmMyGraftTB.showTBNumDetail?tb=BC").body();
        assertTrue(page.contains(tbNo + "admin") && !page.contains(tbNo + "other"), page);
        // With (?s), .* may cross line breaks, and the pattern only matches when the graft02 link
        // comes before the admin link.
        assertTrue(page.matches("(?s).*code=graft02[^>]*>测试graft02<.*code=admin[^>]*>系统管理员<.*"), page);
    }
}
