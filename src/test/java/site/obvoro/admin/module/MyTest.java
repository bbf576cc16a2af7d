/*
 * Checks the My page for a fresh user. The helper resets and seeds the user's options, logs and
 * workflow rows through parameterised JDBC. The page is then expected to show the name and role,
 * option values, one pending sign-off, only the recent log, and the message and account links. A
 * phone request is expected to redirect to FrmMine.
 */
package site.obvoro.admin.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class MyTest extends WebTestBase {

    /**
     * Values are bound in order to the 1-based placeholders, and each call uses its own connection
     * and statement.
     */
    private static void execute(String sql, Object... values) throws Exception {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void showsTheUsersCardOptionsWorkFlowAndLogs() throws Exception {
        String user = createUser("mytest01", "pass123", "SysAdmin", false);
        // Clearing the user's rows first keeps the counts fixed on reruns. The 待签核 count of 1
        // depends on exactly one t_workflow row.
        execute("delete from s_useroptions where UserCode_=?", user);
        execute("delete from s_userlogs where AppUser_=?", user);
        execute("delete from t_workflow where UserCode_=?", user);
        execute("insert into s_useroptions (UserCode_,Code_,Value_) values (?,?,?)", user, "MenuAutoNewWindow", "on");
        String sql = "insert into s_userlogs (CorpNo_,AppUser_,Type_,Log_,AppDate_) values ('000000',?,0,?,?)";
        execute(sql, user, "今天修改了帐号资料", java.time.LocalDateTime.now());
        // Two logs are seeded, one from today and one from ten days ago, and only today's is
        // expected on the page.
        execute(sql, user, "十天前的日志", java.time.LocalDateTime.now().minusDays(10));
        execute("insert into t_workflow (CorpNo_,TB_,TBNo_,UserCode_,Status_,AppDate_) values ('000000','AB','AB001',?,0,now())",
                user);

        signIn(user, "pass123");
        HttpResponse<String> response = get("My");
        assertEquals(200, response.statusCode());
        String html = response.body();
        assertTrue(html.contains("<span>测试mytest01</span><span>角色：系统管理员</span>"));
        assertTrue(html.contains("<span>模组子菜单默认新窗口打开</span><span>是</span>"));
        // No row exists for this option, so the page is expected to show 否 for it.
        assertTrue(html.contains("<span>取消收藏菜单</span><span>否</span>"));
        assertTrue(html.contains("<span>待签核</span><span>1</span>"));
        assertTrue(html.contains("今天修改了帐号资料"));
        assertFalse(html.contains("十天前的日志"));
        assertTrue(html.contains("<a href=\"FrmMessages\"") && html.contains("<a href=\"TFrmYGTMyAccount\""), html);

        HttpResponse<String> phone = get("My?device=phone");
        assertEquals(302, phone.statusCode());
        // With device=phone the page does not render; it redirects to FrmMine.
        assertTrue(phone.headers().firstValue("Location").orElse("").endsWith("/forms/FrmMine"));
    }
}
