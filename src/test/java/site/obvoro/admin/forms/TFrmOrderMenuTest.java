/*
 * Checks the menu store. A paid menu is first cancelled so every run starts with it unordered. It
 * is then listed with its price, ordered through a redirect to its details, reported as already
 * open on a second order and cancelled in batch. The error cases for no selection, a menu outside
 * the store and a missing code are shown last.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmOrderMenuTest extends WebTestBase {

    @Test
    void listsTheStoreOrdersAndClosesAMenu() throws Exception {
        signIn("admin", "admin123");
        get("TFrmOrderMenu.unOrderMenu?code_=TSchVIPPayTB");

        // The unOrderMenu call just before puts the menu back to not ordered, whatever an earlier
        // run left, so the store lists it with its price.
        String store = get("TFrmOrderMenu").body();
        assertTrue(store.contains("value=\"TSchVIPPayTB\"") && store.contains("<span class=\"menuName\">藤币消费查询</span>"), store);
        assertTrue(store.contains("50藤币/月"), store);

        // Ordering redirects to the details page, which carries the success message.
        HttpResponse<String> order = get("TFrmOrderMenu.orderMenu?code_=TSchVIPPayTB");
        assertEquals(302, order.statusCode());
        assertTrue(order.headers().firstValue("Location").orElse("").endsWith("TFrmOrderMenu.menuDetails?code_=TSchVIPPayTB"));
        String details = get("TFrmOrderMenu.menuDetails?code_=TSchVIPPayTB").body();
        assertTrue(details.contains("开通成功") && details.contains("isOrder"), details);
        assertTrue(get("TFrmOrderMenu").body().contains("已开通"));

        get("TFrmOrderMenu.orderMenu?code_=TSchVIPPayTB");
        // A second order of the same menu is reported as already open instead of failing.
        assertTrue(get("TFrmOrderMenu.menuDetails?code_=TSchVIPPayTB").body().contains("菜单【藤币消费查询】已开通"));

        // opera 0 cancels the checked codes; the following opera 1 with nothing checked is
        // refused.
        postForm("TFrmOrderMenu.batchOperaMenu", "checkBoxName", "TSchVIPPayTB", "opera", "0");
        assertTrue(get("TFrmOrderMenu").body().contains("取消成功！"));
        postForm("TFrmOrderMenu.batchOperaMenu", "opera", "1");
        assertTrue(get("TFrmOrderMenu").body().contains("请先勾选再执行此操作！"));
        assertTrue(get("TFrmOrderMenu.menuDetails?code_=TFrmHardware").body().contains("菜单 TFrmHardware 不在应用商店中"));
        // 出错时以 UTF-8 网页显示其消息
        HttpResponse<String> error = get("TFrmOrderMenu.menuDetails");
        // A missing code_ ends in status 500, with the message still readable in the body.
        assertTrue(error.statusCode() == 500 && error.body().contains("菜单 code 不允许为空"), error.body());
    }
}
