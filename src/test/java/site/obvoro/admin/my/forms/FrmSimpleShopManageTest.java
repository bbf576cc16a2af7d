/*
 * Walks the simple shop pages for a new user. It saves the points settings and reads them back,
 * then seeds three bookkeeping rows on one day and checks the seven-day summary and the daily
 * list. It then cancels and deletes records. Several actions are GETs whose outcome message only
 * appears on the following list page, so the order of requests matters.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmSimpleShopManageTest extends WebTestBase {

    @Test
    void savesTheShopSettingsAndCountsItsDays() throws Exception {
        String user = createUser("shop01", "pass123", "SysAdmin", false);
        signIn(user, "pass123");
        assertTrue(postForm("FrmSimpleShopManage", "opera", "save", "ShopRegisterFreeIntegral", "20", "ShopIntegralExChange",
                "0.01", "ShopIntegralRate", "2").body().contains("保存成功！"));
        String page = get("FrmSimpleShopManage").body();
        assertTrue(page.contains("value=\"20\"") && page.contains("value=\"0.01\""), page);

        // Removing rows with the SHOP01- prefix keeps leftovers from earlier runs out of the day
        // totals.
        new ParamQuery("delete from s_simple_bookkeeping where BookNo_ like 'SHOP01-%'").execute();
        String insert = "insert into s_simple_bookkeeping (CorpNo_,BookNo_,TBDate_,Mobile_,Name_,Amount_,Status_)"
                + " values ('000000',?,'2001-02-03',?,'钓客',?,?)";
        // The 80 asserted below is 50 plus 30 from the two status 1 rows; the status 0 row with 99
        // is left out.
        new ParamQuery(insert, "SHOP01-1", "13800000001", 50, 1).execute();
        new ParamQuery(insert, "SHOP01-2", "13800000002", 30, 1).execute();
        new ParamQuery(insert, "SHOP01-3", "13800000002", 99, 0).execute();
        String days = postForm("FrmSimpleShopManage.lastSevenDayCount", "submit", "search", "TBDate_From", "2001-02-01",
                "TBDate_To", "2001-02-07").body();
        assertTrue(days.contains("80") && days.contains("tbDate=2001-02-03"), days);

        String daily = get("FrmSimpleShopManage.dailyCount?device=phone&tbDate=2001-02-03&status=1").body();
        assertTrue(daily.contains("SHOP01-1") && daily.contains("FrmSimpleShopManage.cancel?bookNo=SHOP01-1"), daily);
        get("FrmSimpleShopManage.cancel?bookNo=SHOP01-1");
        // The cancel result is read from the status 0 list that follows.
        assertTrue(get("FrmSimpleShopManage.dailyCount?tbDate=2001-02-03&status=0").body().contains("编号 SHOP01-1 已撤销！"));
        get("FrmSimpleShopManage.delete?bookNo=SHOP01-1");
        assertTrue(get("FrmSimpleShopManage.dailyCount").body().contains("编号 SHOP01-1 已删除！"));
        get("FrmSimpleShopManage.delete?bookNo=SHOP01-2");
        String refused = get("FrmSimpleShopManage.dailyCount?device=pc&tbDate=2001-02-03&status=0").body();
        assertTrue(refused.contains("编号 SHOP01-2 不是草稿，不能删除") && refused.contains("SHOP01-3"), refused);

        assertTrue(get("FrmSimpleShopManage.qrCode").body().contains("/public/register?recommendCorpNo=000000"));
    }
}
