/*
 * Checks locking the closing month. The current year-month is listed, and a lock sent from the
 * browser form without any closing box ticked is refused. A lock with both flags set stores 1 and
 * 1, and an unlock with AcLocked_ cleared stores 0 and 0. The flags helper reads Locked_ and
 * AcLocked_ together as a two-character string.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmACLockedSetTest extends WebTestBase {

    @Test
    void showsAndLocksTheClosingMonth() throws Exception {
        // Uses the current month so the row is listed without any seeding.
        String ym = new Datetime().getYearMonth();
        createUser("acl01", "pass123", "SysAdmin", false);
        signIn("acl01", "pass123");
        String list = get("TFrmACLockedSet").body();
        assertTrue(list.contains(ym), list);

        // 如浏览器提交明细页的表单：未勾选的框不送出
        String detail = get("TFrmACLockedSet.detail?ym=" + ym).body();
        // browserForm builds the fields from the detail page's modify form plus overrides; the
        // post still answers 302, and the refusal shows on the next detail page.
        assertEquals(302, postForm("TFrmACLockedSet.acLockedModify", browserForm(detail, "modify", "opera", "lock")).statusCode());
        String refused = get("TFrmACLockedSet.detail?ym=" + ym).body();
        assertTrue(refused.contains("请勾选总帐关账，财务子系统关帐或业务关帐后再执行锁定操作！"), refused);

        // Sending the fields directly sets Locked_ and AcLocked_ to 1 before the lock.
        postForm("TFrmACLockedSet.acLockedModify", "YM_", ym, "Locked_", "1", "AcLocked_", "1", "opera", "lock");
        assertTrue(get("TFrmACLockedSet").body().contains("已成功锁定当前年月！"));
        // The lock message shows on the list page and both flags read 1.
        assertEquals("11", flags(ym));

        detail = get("TFrmACLockedSet.detail?ym=" + ym).body();
        // With AcLocked_ sent empty and opera unlock, both flags must end at 0.
        postForm("TFrmACLockedSet.acLockedModify", browserForm(detail, "modify", "AcLocked_", "", "opera", "unlock"));
        assertEquals("00", flags(ym));
    }

    /**
     * Joins the two ints as text, so Locked_ 1 and AcLocked_ 0 read "10"; a missing row fails the
     * assertion instead of returning.
     */
    private static String flags(String ym) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select Locked_,AcLocked_ from ac_lockedset where CorpNo_='000000' and YM_=?")) {
            ps.setString(1, ym);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getInt(1) + "" + rs.getInt(2);
        }
    }
}
