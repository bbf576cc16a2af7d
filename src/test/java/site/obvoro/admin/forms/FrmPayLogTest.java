/*
 * Checks that the payment log search keeps only rows matching corporation, platform, status and
 * date range, and shows their total.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmPayLogTest extends WebTestBase {

    @Test
    void searchShowsThePaymentsOfTheRangeWithTheirTotal() throws Exception {
        // Only the first two rows match: the third has status 2 and the fourth falls in April.
        for (Object[] row : new Object[][] { { "i8pay01", 2, 1, "2026-03-05 10:00:00", 120.5 },
                { "i8pay02", 2, 1, "2026-03-20 10:00:00", 80 }, { "i8pay03", 2, 2, "2026-03-21 10:00:00", 999 },
                { "i8pay04", 2, 1, "2026-04-02 10:00:00", 777 } })
            MysqlQuery.execute("replace into s_paylog (CorpNo_,UserCode_,TradeNo_,Platform_,Status_,AppDate_,Fee_,TransactionId_)"
                    + " values ('i8corp','i8user',?,?,?,?,?,'T-1')", List.of(row));
        signIn("admin", "admin123");
        String html = postForm("FrmPayLog", "submit", "search", "CorpNo_", "i8corp", "Platform_", "2", "Status_", "1",
                "PayStartDate_", "2026-03-01", "PayEndDate_", "2026-03-31").body();
        assertTrue(html.contains("i8pay01") && html.contains("i8pay02"), html);
        assertFalse(html.contains("i8pay03") || html.contains("i8pay04"));
        assertTrue(html.contains("支付宝") && html.contains("成功"));
        // Total of the matching rows: 120.5 + 80 = 200.5.
        assertTrue(html.contains("200.5"), "总收款");
    }
}
