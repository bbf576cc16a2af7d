/*
 * Seeds a stale device login, a draft sales bill and a fast-print report. It then walks the system
 * data check pages: the device warning and its detail, the draft count and its detail, cancelling
 * fast print, and two recalculation requests. Rows are inserted with the local execute helper.
 * Each row is keyed by a tag from the current time, so reruns do not collide.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TWebSysDataCheckTest extends WebTestBase {

    @Test
    void checksDevicesPasswordDraftsAndFastPrint() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        createUser("chk01", "123456", "SysAdmin", false);
        signIn("chk01", "123456");
        // LoginTime_ 40 days back with Enabled_ 0 makes this device count as unused for over a
        // month.
        execute("insert into s_currentuser (Token_,CorpNo_,UserCode_,ClientId_,LoginTime_,Enabled_)"
                + " values (?,'000000','chk01',?,date_sub(now(), interval 40 day),0)", tag, "dev" + tag);
        // The bill with Status_ 0 is expected in the showTBNumDetail list for BC.
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('000000','BC',?,now(),0)", "BC" + tag);
        execute("insert into s_report_print (CorpNo_,MachineNo_,Class_,Code_,ReportName_,Default_)"
                + " values ('000000',?,'TRptBC',?,'销售单',1)", "m" + tag, "r" + tag);

        String page = get("TWebSysDataCheck").body();
        // The regex needs only a positive count, since earlier runs leave more stale devices
        // behind.
        assertTrue(page.contains("密码安全检查") && page.matches("(?s).*您目前有 [1-9]\\d* 个超过一个月未使用的硬件设备码.*"), page);
        assertTrue(get("TWebSysDataCheck.verifyDetail").body().contains("dev" + tag));
        assertTrue(get("TWebSysDataCheck.showTBNum").body().contains("销售单"));
        assertTrue(get("TWebSysDataCheck.showTBNumDetail?tb=BC").body().contains("BC" + tag));

        // CLIENTID picks the machine whose fast-print reports are listed.
        String reports = get("TWebSysDataCheck.cancelFastPrint?CLIENTID=m" + tag).body();
        assertTrue(reports.contains("r" + tag), reports);
        // The report value joins the class and the code with a comma.
        assertEquals(302, postForm("TWebSysDataCheck.cancel", "report", "TRptBC,r" + tag).statusCode());
        reports = get("TWebSysDataCheck.cancelFastPrint").body();
        assertTrue(reports.contains("勾选报表已取消快印") && !reports.contains("r" + tag), reports);

        String bank = postForm("TWebSysDataCheck.calBank", "submit", "search", "YM_", "202601").body();
        assertTrue(bank.contains("银行余额回算 申请已发送成功"), bank);
        assertEquals(302, get("TWebSysDataCheck.calLimit").statusCode());
        // The credit recalculation message shows on the first page after the redirect and not
        // again on the next load.
        String main = get("TWebSysDataCheck").body();
        assertTrue(main.contains("信用额度回算 申请已发送成功"));
        assertFalse(get("TWebSysDataCheck").body().contains("信用额度回算 申请已发送成功"));
    }

    /**
     * Binds each value to its placeholder in order, with JDBC indexes starting at 1, and runs the
     * update on a connection that is closed afterwards.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }
}
