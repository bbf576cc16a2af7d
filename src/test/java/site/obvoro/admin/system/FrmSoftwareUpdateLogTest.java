/*
 * Inserts one update-log row straight into MySQL with a unique title, then checks that the
 * FrmSoftwareUpdateLog page, fetched with no signIn call in this test, shows that title and its
 * description.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmSoftwareUpdateLogTest extends WebTestBase {

    @Test
    void guestsSeeTheVersionLogs() throws Exception {
        // A nanoTime-based title cannot match a row left by an earlier run.
        String title = "V" + System.nanoTime();
        // try-with-resources closes the statement and connection before the page is requested.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into s_software_update_log (Title_,Description_,Language_,ReleaseDate_,UpdateUser_,UpdateDate_,"
                        + "AppUser_,AppDate_) values (?,'修正若干问题','cn',now(),'admin',now(),'admin',now())")) {
            ps.setString(1, title);
            ps.executeUpdate();
        }
        String page = get("FrmSoftwareUpdateLog").body();
        assertTrue(page.contains(title) && page.contains("修正若干问题"), page);
    }
}
