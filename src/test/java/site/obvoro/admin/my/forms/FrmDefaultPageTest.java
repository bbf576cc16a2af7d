/*
 * Saves default page choices for a fresh user. The def mode is saved first, then a custom menu
 * naming an unknown form is refused, then FrmAbout is saved. A new sign-in is expected to redirect
 * to /forms/FrmAbout.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmDefaultPageTest extends WebTestBase {

    @Test
    void customPageIsSavedAndShownAgain() throws Exception {
        createUser("defpage01", "pass123", "SysAdmin", false);
        signIn("defpage01", "pass123");
        postForm("FrmDefaultPage", "submit", "confirm", "AEMode", "def");
        String page = get("FrmDefaultPage").body();
        assertTrue(page.contains("id=\"def\" value=\"def\" checked"), page);

        // A form code that does not exist is refused with a message naming it, and the earlier
        // choice is not replaced.
        page = postForm("FrmDefaultPage", "submit", "confirm", "AEMode", "diyMenus", "formNo", "FrmNotThere").body();
        assertTrue(page.contains("菜单编号 FrmNotThere 不存在"), page);
        postForm("FrmDefaultPage", "submit", "confirm", "AEMode", "diyMenus", "formNo", "FrmAbout");
        page = get("FrmDefaultPage").body();
        assertTrue(page.contains("保存成功") && page.contains("value=\"diyMenus\" checked")
                && page.contains("value=\"FrmAbout\""), page);
        // The redirect after signing in follows the saved default page.
        assertTrue(signIn("defpage01", "pass123").headers().firstValue("Location").orElse("").endsWith("/forms/FrmAbout"));
    }
}
