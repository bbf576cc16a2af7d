/*
 * Exercises the common menu form for a signed-in user. It covers collecting and cancelling menus
 * through JSON replies, reordering, removing and resetting, and the cap on how many menus can be
 * collected. Each action is checked on the rendered TFrmUserMenu page, where the order of the
 * data-menucode attributes gives the menu order. The database persists between runs, so the first
 * test cancels the menus an earlier run may have left.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmUserMenuTest extends WebTestBase {

    /**
     * Returns the menu page HTML, from which both the order of the menus and the message of the
     * last action are read.
     */
    private String menus() throws Exception {
        return get("TFrmUserMenu").body();
    }

    @Test
    void collectsMovesRemovesAndResetsCommonMenus() throws Exception {
        createUser("umenu01", "pass123", "SysAdmin", false);
        signIn("umenu01", "pass123");
        get("TFrmUserMenu.collectMenu?mode=cancel&menuCode=TFrmHardware");
        get("TFrmUserMenu.collectMenu?mode=cancel&menuCode=TFrmContact");

        // The trailing ?x=1 on the code is still accepted as the hardware form, and the reply
        // names it.
        String first = get("TFrmUserMenu.collectMenu?mode=append&menuCode=TFrmHardware?x=1").body();
        assertTrue(first.contains("\"result\":true") && first.contains("【硬件配置】已收藏成功"), first);
        get("TFrmUserMenu.collectMenu?mode=append&menuCode=TFrmContact");
        // Collecting the same menu twice returns result false instead of adding a duplicate.
        String again = get("TFrmUserMenu.collectMenu?mode=append&menuCode=TFrmContact").body();
        assertTrue(again.contains("\"result\":false") && again.contains("已收藏"), again);
        assertTrue(get("TFrmUserMenu.collectMenu?mode=append&menuCode=NoSuchForm").body().contains("不存在"));
        String html = menus();
        // Menus appear in the order they were collected, so hardware must come before contact.
        assertTrue(html.indexOf("data-menucode=\"TFrmHardware\"") < html.indexOf("data-menucode=\"TFrmContact\""), html);

        // Moving contact onto hardware puts it in front of the target, and the action answers with
        // a redirect.
        assertEquals(302, get("TFrmUserMenu.moveMenu?srcMenu=TFrmContact&tarMenu=TFrmHardware").statusCode());
        html = menus();
        assertTrue(html.contains("移动成功！"), html);
        assertTrue(html.indexOf("data-menucode=\"TFrmContact\"") < html.indexOf("data-menucode=\"TFrmHardware\""));
        // Once a menu is collected, its icon offers the cancel call.
        assertTrue(get("TFrmUserMenu.getMenuIcon?menuCode=TFrmContact").body().contains("collectMenu('TFrmContact', 'cancel')"));

        get("TFrmUserMenu.delete?menuCode=TFrmContact");
        html = menus();
        assertTrue(html.contains("移除成功！") && !html.contains("data-menucode=\"TFrmContact\""), html);
        assertTrue(html.contains("data-menucode=\"TFrmHardware\""));

        get("TFrmUserMenu.resetMenu");
        html = menus();
        assertTrue(html.contains("恢复默认成功！") && !html.contains("data-menucode=\"TFrmHardware\""), html);
        assertTrue(html.contains("data-menucode=\"FrmMyContact\""));
    }

    @Test
    void homeMenusAndTheLimitOfThirtyTwo() throws Exception {
        createUser("umenu02", "pass123", "SysAdmin", false);
        signIn("umenu02", "pass123");
        String home = get("TFrmUserMenu.collectHomeMenu?mode=append&menuCode=TFrmHardware").body();
        assertTrue(home.contains("【硬件配置】已设置首页菜单"), home);
        assertTrue(menus().contains("data-menucode=\"TFrmHardware\""));

        // Thirty-one other level-2 forms plus the home menu make 32 entries, which is the cap, so
        // the next append of contact is refused.
        DataSet forms = new ParamQuery("select Code_ from s_menus where Level_=2 and Code_<>'TFrmHardware' limit 31").open();
        for (DataRow row : forms)
            get("TFrmUserMenu.collectMenu?mode=append&menuCode=" + row.getString("Code_"));
        String over = get("TFrmUserMenu.collectMenu?mode=append&menuCode=TFrmContact").body();
        assertTrue(over.contains("收藏的常用菜单总数不能超过32个!"), over);
        // Cancelling still works when the list is at the cap.
        assertTrue(get("TFrmUserMenu.collectMenu?mode=cancel&menuCode=TFrmHardware").body().contains("已取消收藏"));
    }

    @Test
    void savesShowUserMenuOption() throws Exception {
        // The seeded admin account needs no createUser call.
        signIn("admin", "admin123");
        String json = get("TFrmUserMenu.setShowUserMenu?ShowUserMenu=true").body();
        assertTrue(json.contains("设置成功！"), json);
    }
}
