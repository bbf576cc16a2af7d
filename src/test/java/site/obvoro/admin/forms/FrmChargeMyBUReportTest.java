/*
 * Checks that the personal collected-items report shows the items of the employee bound to the
 * signed-in user. It first sees the not-bound prompt, then binds an employee code and seeds the
 * employee and two item rows directly in MySQL before reading the report with and without filters.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmChargeMyBUReportTest extends WebTestBase {

    @Test
    void listsTheItemsTheBoundEmployeeCollected() throws Exception {
        createUser("charge01", "pass123", "SysAdmin", false);
        signIn("charge01", "pass123");
        // With no employee code bound, a submitted query only shows the prompt to bind one.
        assertTrue(get("FrmChargeMyBUReport?submit=1").body().contains("你还没有绑定员工工号"));

        // Binding goes through HCode_ on the user row; the report reads items by that code.
        MysqlQuery.execute("update s_userinfo set HCode_='i8h01' where Code_='charge01'", List.of());
        MysqlQuery.execute("replace into p_phr (CorpNo_,Code_,Name_,Position_,DeptName_,WorkStatus_) values ('000000','i8h01','王小八','文员','行政部',1)", List.of());
        // Old rows for the code are deleted so the lists below contain just the two inserted
        // items.
        MysqlQuery.execute("delete from s_charge_info where HCode_='i8h01'", List.of());
        MysqlQuery.execute("insert into s_charge_info (CorpNo_,HCode_,WareName_,WareSpec_,Stock_,Unit_,IsSerialNumber_,OutDate_) values"
                + " ('000000','i8h01','笔记本电脑','14寸',1,'台',1,'2025-01-02'),('000000','i8h01','签字笔','黑色',5,'支',0,'2025-01-03')",
                List.of());

        String page = get("FrmChargeMyBUReport").body();
        assertTrue(page.contains("王小八"), page);
        // Without submit the page shows the employee but no item rows.
        assertFalse(page.contains("笔记本电脑"), "未提交查询时只显示查询条件");
        String all = get("FrmChargeMyBUReport?submit=1").body();
        assertTrue(all.contains("笔记本电脑") && all.contains("签字笔") && all.contains("行政部"), all);
        // WareName_ matches part of a name, so only the row whose name contains the given text is
        // left.
        String pen = get("FrmChargeMyBUReport?submit=1&WareName_=笔记本").body();
        assertTrue(pen.contains("笔记本电脑") && !pen.contains("签字笔"), pen);
    }
}
