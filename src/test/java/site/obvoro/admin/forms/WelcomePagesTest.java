/*
 * Checks the public welcome pages without signing in: the forgot-password redirect, the browser
 * recommendation page, the four desktop welcome tabs and the phone layout. The desktop pages must
 * carry a footer and the phone page must not.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class WelcomePagesTest extends WebTestBase {

    @Test
    void forgetPwdRedirectsToForgetPassword() throws Exception {
        HttpResponse<String> response = get("FrmForgetPwd");
        assertEquals(302, response.statusCode());
        // Only the end of the path is compared, so the host in the Location header does not
        // matter.
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmForgetPassword"));
    }

    @Test
    void browserRecommendListsBrowsersWithFooter() throws Exception {
        HttpResponse<String> response = get("FrmBrowserRecommend");
        assertEquals(200, response.statusCode());
        String html = response.body();
        assertTrue(html.contains("<title>浏览器推荐</title>"));
        assertTrue(html.contains("<a href='https://www.mozilla.org/zh-CN/firefox/new/' target='_blank'>Mozilla Firefox浏览器</a>"));
        assertTrue(html.contains(">For macOS</a>"));
        assertTrue(html.contains("<footer"));
    }

    @Test
    void welcomeDesktopPagesMarkTheirTab() throws Exception {
        // Each entry holds the action, the label of the tab that must be marked checked, and a
        // text that must appear on that page.
        String[][] pages = { { "TFrmWelcome", "产品介绍", "渔具行业" }, { "TFrmWelcome.versionIntroduction", "版本介绍", "旗舰版" },
                { "TFrmWelcome.serverModel", "服务模式", "售后工程师" }, { "TFrmWelcome.supportHardware", "配套硬件", "无线条码扫描枪" } };
        for (String[] page : pages) {
            String html = get(page[0]).body();
            // The action name is the failure message, so a failing assertion names the page.
            assertTrue(html.contains("class=\"checked\">" + page[1] + "</a>"), page[0]);
            assertTrue(html.contains(page[2]), page[0]);
            assertTrue(html.contains("<footer"), page[0]);
        }
    }

    @Test
    void welcomeOnPhoneShowsTiles() throws Exception {
        // A phone request with a client id gets the tile layout, with the hardware tile and the
        // login entry.
        HttpRequest request = HttpRequest.newBuilder(uri("TFrmWelcome?device=phone&CLIENTID=webclient")).build();
        String html = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(html.contains("href=\"TFrmHardware\""));
        assertTrue(html.contains("登录系统"));
        assertTrue(html.contains("if('true'=='true'){"));
        assertFalse(html.contains("<footer"));
        // The phone page must not carry this notice.
        assertFalse(html.contains("请您于1月20日之前"));
    }
}
