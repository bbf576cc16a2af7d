/*
 * Inserts a payment record dated now with type 1 and a unique Remark_ tag, then searches today's
 * range: the tag shows up for pay type 1 and not for type 2.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmSearchPayTest extends WebTestBase {

    @Test
    void listsThePaymentsOfTheRange() throws Exception {
        // The same date is used for both ends of the range, so the search covers only today.
        String today = new FastDate().toString();
        String tag = "P" + System.nanoTime();
        createUser("pay01", "pass123", "SysAdmin", false);
        signIn("pay01", "pass123");
        // The connection is closed before the searches run.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "insert into s_pay_record (CorpNo_,PayDate_,PayType_,PayMoney_,Status_,Remark_) values ('000000',now(),1,100,0,?)")) {
            ps.setString(1, tag);
            ps.executeUpdate();
        }
        String page = postForm("TFrmSearchPay", "submit", "search", "TBDate_From", today, "TBDate_To", today, "PayType_", "1").body();
        assertTrue(page.contains(tag), page);
        assertFalse(postForm("TFrmSearchPay", "submit", "search", "TBDate_From", today, "TBDate_To", today, "PayType_", "2")
                .body().contains(tag));
    }
}
