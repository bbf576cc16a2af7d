/*
 * Fetches the about page with a client id, its config view and its phone layout, and checks each
 * for expected text or links.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmAboutTest extends WebTestBase {

    @Test
    void aboutPagesShowTheClientAndLinks() throws Exception {
        String page = get("FrmAbout?CLIENTID=dev-about").body();
        assertTrue(page.contains("硬件设备码：dev-about") && page.contains("2、服务器信息"), page);
        page = get("FrmAbout.config").body();
        assertTrue(page.contains("环境说明") && page.contains("当前版本"), page);
        page = get("FrmAbout?device=phone").body();
        assertTrue(page.contains("user-agreement?back=FrmAbout") && page.contains("images/arrow.png"), page);
    }
}
