/*
 * Tests the menu search form: matching by name, an empty search, the phone layout, jumping
 * straight to a form by its number, and collecting a menu. A second test orders an optional menu
 * from the search link and cancels it after. Each test first resets the collected or ordered
 * state, so earlier runs do not change what the page shows.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmSearchMenuTest extends WebTestBase {

    @Test
    void searchesMenusByNameOrNumberAndCollectsOne() throws Exception {
        createUser("search01", "pass123", "SysAdmin", false);
        signIn("search01", "pass123");
        get("TFrmUserMenu.collectMenu?mode=cancel&menuCode=TFrmContact");

        // Search matches part of the menu name, so unrelated menus are left out.
        String html = postForm("FrmSearchMenu", "SearchText_", "客服", "submit", "search").body();
        assertTrue(html.contains(">客服中心</a>") && html.contains(">启用客服支援</a>"), html);
        assertFalse(html.contains(">硬件配置</a>"));
        assertTrue(html.contains("未收藏<a href=\"FrmSearchMenu.collectMenu?menuCode=TFrmContact"), html);
        // The search word is stored for the user.
        assertFalse(new ParamQuery("select UID_ from s_user_query_word where UserCode_='search01' and QueryWord_='客服'")
                .open().eof());

        // An empty search lists every menu.
        String all = postForm("FrmSearchMenu", "SearchText_", "", "submit", "search").body();
        assertTrue(all.contains(">客服中心</a>") && all.contains(">硬件配置</a>"), all);
        assertTrue(all.contains("未订购"), "选购菜单未开通时显示未订购");

        String phone = postForm("FrmSearchMenu?device=phone&CLIENTID=w", "SearchText_", "客服", "submit", "search").body();
        assertTrue(phone.contains("<span>客服中心</span>"), phone);

        // The form number is read from s_menus rather than fixed in the test.
        String number = new ParamQuery("select FormNo_ from s_menus where Code_='TFrmHardware'").open().getString("FormNo_");
        // Searching an exact form number redirects to that form instead of listing.
        HttpResponse<String> jump = postForm("FrmSearchMenu", "SearchText_", number, "submit", "search");
        assertEquals(302, jump.statusCode());
        assertTrue(jump.headers().firstValue("Location").orElse("").endsWith("/forms/TFrmHardware"));

        HttpResponse<String> collect = get("FrmSearchMenu.collectMenu?mode=append&menuCode=TFrmContact&menuName=客服中心");
        // Collecting redirects back to the search page with submit set.
        assertTrue(collect.headers().firstValue("Location").orElse("").endsWith("FrmSearchMenu?submit=true"));
        html = postForm("FrmSearchMenu", "SearchText_", "客服", "submit", "search").body();
        assertTrue(html.contains("【客服中心】已收藏成功") && html.contains("已收藏<a"), html);
    }

    @Test
    void ordersAStoreMenuFromItsLink() throws Exception {
        signIn("admin", "admin123");
        get("TFrmOrderMenu.unOrderMenu?code_=FrmChargeMyBUReport");
        String html = postForm("FrmSearchMenu", "SearchText_", "领用", "submit", "search").body();
        assertTrue(html.contains("<a href=\"TFrmOrderMenu.orderMenu?code_=FrmChargeMyBUReport\" target=\"_blank\">订购</a>"), html);

        // Ordering redirects to the menu's details page, which shows the opened message.
        HttpResponse<String> order = get("TFrmOrderMenu.orderMenu?code_=FrmChargeMyBUReport");
        assertTrue(order.headers().firstValue("Location").orElse("").endsWith("TFrmOrderMenu.menuDetails?code_=FrmChargeMyBUReport"));
        assertTrue(get("TFrmOrderMenu.menuDetails?code_=FrmChargeMyBUReport").body().contains("开通成功"));
        get("TFrmOrderMenu.unOrderMenu?code_=FrmChargeMyBUReport");
    }
}
