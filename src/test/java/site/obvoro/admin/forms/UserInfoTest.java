/*
 * Checks the user info page and the history data options form, signed in as admin. The first test
 * seeds one sales bill dated now for a new user, so the month figures are a count of 1 and an
 * amount of 88. The second test saves options. It then checks the state shown by the saved page,
 * by a resubmit of that page's own form, and by a save without check1.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class UserInfoTest extends WebTestBase {

    @Test
    void showsDetailsAndMonthSales() throws Exception {
        createUser("000000701", "pass123", "SysAdmin", false);
        // Deleting BC701 first keeps the month count at one on reruns.
        MysqlQuery.execute("delete from TranB1H where TBNo_='BC701'", List.of());
        MysqlQuery.execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,SalesCode_,TOriAmount_,Status_) values ('000000','BC','BC701',?,'000000701',88,1)",
                List.of(new Datetime().toString()));
        signIn("admin", "admin123");
        String page = get("UserInfo?code=000000701").body();
        assertTrue(page.contains("用户名称：测试000000701"), page);
        // One bill with TOriAmount_ 88 gives the count 1.0 and the amount 88.0.
        assertTrue(page.contains("本月销售笔数：1.0， 金额：88.0"), page);
        assertTrue(page.contains("TFrmSCMAccount.allSet?userCode=000000701"));
    }

    @Test
    void savesHistoryDataOptions() throws Exception {
        createUser("000000702", "pass123", "SysAdmin", false);
        signIn("admin", "admin123");
        String saved = get("TFrmAccountSet2?userCode=000000702&opera=save&check1=1&input1=15&input4=20").body();
        assertTrue(saved.contains("保存设置成功！"), saved);
        // page_main('on') marks the options as active while check1 is saved.
        assertTrue(saved.contains("page_main('on');"));
        assertTrue(saved.contains("value=\"15\"") && saved.contains("name=\"check1\" value=\"1\" checked"), saved);
        // 再次保存本页（如浏览器提交其表单）不清除设置
        assertTrue(postForm("TFrmAccountSet2", browserForm(saved, "form1", "opera", "save")).body().contains("page_main('on');"));
        // Without check1 the options turn off, and input1 is not kept as 9.
        String off = get("TFrmAccountSet2?userCode=000000702&opera=save&input1=9").body();
        assertTrue(off.contains("page_main('');"), off);
        assertEquals(false, off.contains("value=\"9\""));
    }
}
