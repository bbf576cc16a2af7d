/*
 * Checks the recent-menu page for a new user. Hits on three menu codes list the first two but not
 * It. A save reorders and remarks them, and a single delete and a full clear each empty the list
 * with their own message.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmUserMenuHobbyTest extends WebTestBase {

    @Test
    void recentMenusAreOrderedRemarkedAndRemoved() throws Exception {
        createUser("hobby01", "pass123", "SysAdmin", false);
        // The first clear removes hits left under this user by an earlier run.
        signIn("hobby01", "pass123");
        get("FrmUserMenuHobby.clear");
        get("TFrmUserMenu.updateUserHit?MenuCode_=TFrmHardware");
        get("TFrmUserMenu.updateUserHit?MenuCode_=TFrmContact");
        get("TFrmUserMenu.updateUserHit?MenuCode_=It");

        String html = get("FrmUserMenuHobby").body();
        assertTrue(html.contains("TFrmHardware") && html.contains("TFrmContact"), html);
        // It is hit like the others but must not be listed among the recent menus.
        assertFalse(html.contains("menuCode=It"), html);

        // 第一笔为最近使用的 TFrmContact：次序改为 2，TFrmHardware 改为 1
        postForm("FrmUserMenuHobby", "form2", "保存", "sort_", "2", "sort_", "1", "remark_", "客服", "remark_", "硬件");
        html = get("FrmUserMenuHobby").body();
        assertTrue(html.contains("保存成功"), html);
        // The lower sort_ now puts TFrmHardware above TFrmContact in the page.
        assertTrue(html.indexOf("menuCode=TFrmHardware") < html.indexOf("menuCode=TFrmContact"), html);
        assertTrue(html.contains("硬件"));

        get("FrmUserMenuHobby.delete?menuCode=TFrmHardware");
        html = get("FrmUserMenuHobby").body();
        // After deletion the success message shows and the menu link is gone.
        assertTrue(html.contains("TFrmHardware 菜单删除成功") && !html.contains("menuCode=TFrmHardware"), html);
        get("FrmUserMenuHobby.delete?menuCode=TFrmHardware");
        // A second delete of the same code finds nothing and reports that instead of failing.
        assertTrue(get("FrmUserMenuHobby").body().contains("TFrmHardware 不在最近使用的菜单中"));

        get("FrmUserMenuHobby.clear");
        html = get("FrmUserMenuHobby").body();
        // The clear message shows and the remaining menu is no longer listed.
        assertTrue(html.contains("最近菜单全部删除成功") && !html.contains("menuCode=TFrmContact"), html);
    }
}
