/*
 * Checks that the old menu-library address redirects to the default page's library and that
 * modules appear there in group order. It also tests MenuGroupSort directly, including its result
 * for a module name it does not know.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMenuLibraryTest extends WebTestBase {

    @Test
    void libraryGroupsMenusByModuleInGroupOrder() throws Exception {
        signIn("admin", "admin123");
        HttpResponse<String> response = get("FrmMenuLibrary");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/WebDefault.menuLibrary"));

        String html = get("WebDefault.menuLibrary").body();
        // indexOf gives -1 when a module is missing, so requiring it > 0 and a rising chain checks
        // presence and order together.
        int it = html.indexOf("data-module=\"It\"");
        int my = html.indexOf("data-module=\"My\"");
        int tlink = html.indexOf("data-module=\"TLink\"");
        int admin = html.indexOf("data-module=\"Admin\"");
        assertTrue(it > 0 && it < my && my < tlink && tlink < admin, html);
        assertTrue(html.contains("<a href=\"TFrmUserMenu\">常用菜单设置</a>"));
        // A link to the module page itself must not appear among the menus.
        assertTrue(!html.contains("href=\"It\""), "模组页不在菜单库中");
    }

    @Test
    void groupSortKeepsTheModuleOrderAndPutsUnknownLast() {
        MenuGroupSort sort = new MenuGroupSort();
        assertTrue(sort.compare("pdm", "my") < 0);
        assertTrue(sort.compare("admin", "it") > 0);
        // An unknown group compares as exactly 1, placing it after known ones.
        assertEquals(1, sort.compare("McMenus", "it"));
    }
}
