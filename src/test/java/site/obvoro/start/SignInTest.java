/*
 * Checks sign-in, the pages a signed-in admin sees, and role permission rules. The first three
 * tests go over HTTP, with the client's cookies keeping the session between calls. permissionRule
 * instead seeds s_roleaccess over JDBC and calls SecurityPolice.check directly with in-memory
 * WebSession objects, without any HTTP request.
 */
package site.obvoro.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.security.SecurityPolice;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SignInTest extends WebTestBase {

    private static void assertRedirect(HttpResponse<String> response, String target) {
        // A redirect must carry a Location ending in /forms/target. A missing header becomes "",
        // so endsWith fails the test rather than throwing.
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/" + target));
    }

    @Test
    void adminSignsInToTheHomePage() throws Exception {
        // A successful login answers with a redirect to WebDefault.
        assertRedirect(signIn("admin", "admin123"), "WebDefault");
        String html = get("WebDefault").body();
        assertTrue(html.contains("系统管理员（平台）"));
        assertTrue(html.contains("<a href=\"It\">系统设置</a>"));
        assertTrue(html.contains("<a href=\"My\">个人中心</a>"));
    }

    @Test
    void wrongPasswordAndEmptyAccountSignNobodyIn() throws Exception {
        HttpResponse<String> wrong = signIn("admin", "nope");
        // A wrong password answers 200 with an error on the page, not a redirect.
        assertEquals(200, wrong.statusCode());
        assertTrue(wrong.body().contains("您的登录密码错误"));
        assertTrue(signIn("", "admin123").body().contains("帐号不允许为空"));
        assertTrue(signIn("nobody", "x").body().contains("用户帐号 nobody 不存在"));
        // After only failed sign-ins, It must bounce back to WebDefault, which shows no session
        // was signed in. With Accept set to JSON, the same page must answer a JSON result of
        // false.
        assertRedirect(get("It"), "WebDefault");
        HttpRequest json = HttpRequest.newBuilder(uri("It")).header("Accept", "application/json").build();
        assertTrue(client.send(json, HttpResponse.BodyHandlers.ofString()).body().startsWith("{\"result\":false"));
        assertTrue(get("WebDefault").body().contains("name=\"password\""));
    }

    @Test
    void modulePagesListTheirMenus() throws Exception {
        signIn("admin", "admin123");
        // Each pair is a form name and a text its page must contain. The name is the assertion
        // message, so a failure shows which module broke.
        String[][] modules = { { "It", "管理本公司帐套下的人员帐号" }, { "Admin", "管理软件平台所有的帐套开设" },
                { "McMenus", "管理平台的行业、角色" }, { "McPlatformRental", "管理平台所有的帐套费用" } };
        for (String[] module : modules) {
            HttpResponse<String> response = get(module[0]);
            assertEquals(200, response.statusCode(), module[0]);
            assertTrue(response.body().contains(module[1]), module[0]);
        }
        String it = get("It").body();
        assertTrue(it.contains("<a href=\"TFrmVineOptions\">") && it.contains("<a href=\"TWebSysDataCheck\">数据库管理</a>"), it);
    }

    @Test
    void permissionRule() throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            // replace into keeps the seed rerunnable. TestRole may execute base.account.manage (1)
            // but not service.book.manage (0).
            st.execute("replace into s_roleaccess (RoleCode_,ProcCode_,Execute_) values ('TestRole','base.account.manage',1),"
                    + "('TestRole','service.book.manage',0)");
        }
        WebSession guest = new WebSession();
        // A session with no user or role passes the guest rule but not users.
        assertTrue(SecurityPolice.check(() -> guest, "guest"));
        assertFalse(SecurityPolice.check(() -> guest, "users"));

        WebSession user = new WebSession();
        user.setProperty(ISession.USER_CODE, "u1");
        user.setProperty(ISession.ROLE_CODE, "TestRole");
        user.setProperty(ISession.SUPER_USER, false);
        assertTrue(SecurityPolice.check(() -> user, "users"));
        assertFalse(SecurityPolice.check(() -> user, "admin"));
        assertTrue(SecurityPolice.check(() -> user, "base.account.manage"));
        assertFalse(SecurityPolice.check(() -> user, "service.book.manage"));
        // sell.base.manage has no row for TestRole, so it is expected to be refused, just like the
        // row seeded with 0.
        assertFalse(SecurityPolice.check(() -> user, "sell.base.manage"));

        // The same session turned into a super user is then expected to pass admin.
        user.setProperty(ISession.SUPER_USER, true);
        assertTrue(SecurityPolice.check(() -> user, "admin"));
    }
}
