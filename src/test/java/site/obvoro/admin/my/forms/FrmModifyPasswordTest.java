/*
 * Drives the password-change form over HTTP as a freshly created user. It checks that a wrong old
 * password is refused on the same page, while the right one redirects to the default page and
 * moves sign-in to the new password. The helper posts the new password twice, as the new value and
 * its confirmation, so each attempt differs only in the old and new values.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmModifyPasswordTest extends WebTestBase {

    private HttpResponse<String> change(String oldPass, String newPass) throws Exception {
        return postForm("FrmModifyPassword", "confirm", "update", "password", oldPass, "newpassword", newPass,
                "repassword", newPass);
    }

    @Test
    void changesThePasswordOnlyWithTheRightOldOne() throws Exception {
        createUser("pwd01", "old123", "SysAdmin", false);
        assertEquals(302, signIn("pwd01", "old123").statusCode());
        assertTrue(get("FrmModifyPassword").body().contains("<p>用户代码：pwd01</p>"));

        HttpResponse<String> wrong = change("bad999", "new456");
        assertEquals(200, wrong.statusCode());
        assertTrue(wrong.body().contains("<div class=\"message\">旧密码错误</div>"));

        HttpResponse<String> right = change("old123", "new456");
        assertEquals(302, right.statusCode());
        assertTrue(right.headers().firstValue("Location").orElse("").endsWith("/forms/WebDefault"));
        assertEquals(302, get("FrmModifyPassword").statusCode());

        // The old password now brings back the page with the wrong-password message, while the new
        // one gets the same 302 that the first good sign-in returned.
        assertTrue(signIn("pwd01", "old123").body().contains("您的登录密码错误"));
        assertEquals(302, signIn("pwd01", "new456").statusCode());
    }
}
