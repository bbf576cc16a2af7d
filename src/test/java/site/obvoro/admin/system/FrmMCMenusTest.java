/*
 * Checks the preferred-menus screen as a new SysAdmin user. After clearModuleAll a search for
 * FrmSearchMenu finds it, clearModule removes it (a redirect, then a removal message and a
 * not-found message on search), and an unknown menu code gives an error. After another
 * clearModuleAll the menu is found again, this time searched by part of its title.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMCMenusTest extends WebTestBase {

    @Test
    void searchesRemovesAndRestoresThePreferredMenus() throws Exception {
        createUser("mcm01", "pass123", "SysAdmin", false);
        signIn("mcm01", "pass123");
        assertTrue(get("My").body().contains("href=\"FrmMCMenus\""));
        get("FrmMCMenus.clearModuleAll");
        String page = get("FrmMCMenus?SearchText_=FrmSearchMenu").body();
        assertTrue(page.contains("搜索系统菜单") && page.contains("href=\"FrmSearchMenu\""), page);

        assertEquals(302, get("FrmMCMenus.clearModule?menuCode=FrmSearchMenu").statusCode());
        assertTrue(get("FrmMCMenus").body().contains("移除成功！"));
        String gone = get("FrmMCMenus?SearchText_=FrmSearchMenu").body();
        assertTrue(gone.contains("您要查找的首选菜单不存在"), gone);
        get("FrmMCMenus.clearModule?menuCode=NoSuchMenu");
        assertTrue(get("FrmMCMenus").body().contains("菜单 NoSuchMenu 不存在或已停用"));

        get("FrmMCMenus.clearModuleAll");
        // Searches by part of the menu's Chinese title instead of its code.
        assertTrue(get("FrmMCMenus?SearchText_=搜索系统").body().contains("href=\"FrmSearchMenu\""));
    }
}
