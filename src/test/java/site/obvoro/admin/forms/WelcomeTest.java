/*
 * Checks the menu entry that goes through OAuth. The homepage request redirects to the authorize
 * address. Then each of the first, second and third callbacks redirects to its own form.
 * location() asserts a 302 before it reads the Location header.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class WelcomeTest extends WebTestBase {

    private String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void wechatMenuLeadsThroughOauthToItsPage() throws Exception {
        String oauth = location(get("welcome?homepage=first"));
        // The redirect_uri points back at welcome.first, the callback that the next step calls.
        assertTrue(oauth.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wx1111111111111111"
                + "&redirect_uri=https://localhost:8080/forms/welcome.first"), oauth);
        // Each callback receives a code and redirects with wx=true and the device parameter added.
        assertTrue(location(get("welcome.first?code=i8code1")).endsWith("/forms/TFrmWelcome?wx=true&device=weixin"));
        assertTrue(location(get("welcome.second?code=i8code2")).endsWith("/forms/TFormHelpFile?wx=true&device=weixin"));
        assertTrue(location(get("welcome.third?code=i8code3")).endsWith("/forms/TFrmContact?wx=true&device=weixin"));
    }

    @Test
    void openidComesFromTheCodeOnce() throws Exception {
        // A code yields a 28-character openid starting with o the first time; the same code then
        // yields null.
        String openid = Welcome.get_user_by_aid("i8code4");
        assertTrue(openid.startsWith("o") && openid.length() == 28, openid);
        assertNull(Welcome.get_user_by_aid("i8code4"));
    }
}
