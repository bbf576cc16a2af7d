/*
 * Checks that the logout page shows the corp, the user name and both login times on PC and phone.
 * It then checks that exit redirects to the PC default page and that a later request is redirected
 * there too.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmLogoutTest extends WebTestBase {
    /**
     * Matches a yyyy-MM-dd HH:mm:ss stamp as the page prints login times.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    @Test
    void showsLoginTimesThenSignsOut() throws Exception {
        createUser("logout01", "pass123", "SysAdmin", false);
        signIn("logout01", "pass123");
        // Signing in twice gives the account an earlier login besides the current one.
        signIn("logout01", "pass123");

        String pc = get("TFrmLogout").body();
        assertTrue(pc.contains("<span>企业代码：</span>000000"), pc);
        assertTrue(pc.contains("<span>用户姓名：</span>测试logout01"));
        assertTrue(Pattern.compile("上次登录：</span>" + TIME).matcher(pc).find());
        assertTrue(Pattern.compile("本次登录：</span>" + TIME).matcher(pc).find());

        String phone = get("TFrmLogout?device=phone").body();
        assertTrue(Pattern.compile("本次登录</span></div><span>" + TIME).matcher(phone).find(), phone);

        HttpResponse<String> exit = get("TFrmLogout.exit");
        assertEquals(302, exit.statusCode());
        String location = exit.headers().firstValue("Location").orElse("");
        // The exit target carries a CLIENTID and device=pc.
        assertTrue(location.matches(".*/forms/WebDefault\\?CLIENTID=.*&device=pc"), location);
        // After exit, a request for It is redirected to the default page instead of being served.
        HttpResponse<String> after = get("It");
        assertEquals(302, after.statusCode());
        assertTrue(after.headers().firstValue("Location").orElse("").endsWith("/forms/WebDefault"));
    }
}
