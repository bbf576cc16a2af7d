/*
 * Checks the mall shop management and withdrawal review pages as admin, on rows written straight
 * into the shop tables. The shop helper uses replace into, so the shop SHT01 is back at margin 100
 * on every run. The first test runs the validation rules of the modify form before a valid save
 * changes the margin. The second moves a pending withdrawal to transferred, shows that a second
 * transfer is refused, and checks the sales analysis figures.
 */
package site.obvoro.admin.cmall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class CmallTest extends WebTestBase {

    /**
     * Writes or overwrites shop SHT01 under corp 000000, active, with a margin of 100.
     */
    private void shop() {
        new ParamQuery("replace into s_link_shop (corp_no_,shop_code_,platform_,shop_name_,status_,margin_) values"
                + " ('000000','SHT01','OBVORO_C_MALL','测试店铺甲',1,100)").execute();
    }

    @Test
    void listAndChangeShop() throws Exception {
        shop();
        signIn("admin", "admin123");
        String list = get("FrmShopManage?SearchText_=SHT01&submit=search").body();
        assertTrue(list.contains("测试店铺甲") && list.contains("示例商城"), list);

        get("FrmShopManage.modify?shop_code=SHT01&corpNo=000000");
        // A sort of 0 and a sort of 1.5 are both refused, since only whole numbers above zero are
        // accepted.
        assertTrue(postForm("FrmShopManage.modify", "opera", "modify", "margin_", "200", "withdrawal_fee_", "0.5", "sort_",
                "0").body().contains("显示次序只能输入大于0的整数"));
        assertTrue(postForm("FrmShopManage.modify", "opera", "modify", "margin_", "200", "withdrawal_fee_", "0.5", "sort_",
                "1.5").body().contains("显示次序只能输入大于0的整数"));
        assertTrue(postForm("FrmShopManage.modify", "opera", "modify", "margin_", "", "withdrawal_fee_", "0.5", "sort_",
                "3").body().contains("保证金与提现手续费必须为数字"));
        // The valid save is checked through the table and through the success message shown on the
        // next GET of the form.
        postForm("FrmShopManage.modify", "opera", "modify", "margin_", "200", "withdrawal_fee_", "0.5", "sort_", "3");
        assertEquals(200, new ParamQuery("select margin_ from s_link_shop where shop_code_='SHT01'").open()
                .getDouble("margin_"));
        assertTrue(get("FrmShopManage.modify").body().contains("修改成功"));
    }

    @Test
    void transferWithdrawalAndSumSales() throws Exception {
        shop();
        // A withdrawal with status 0 is the pending case that the review page links by order
        // number.
        new ParamQuery("replace into s_link_shop_withdrawal (corp_no_,shop_code_,order_sn_,amount_,status_,app_date_)"
                + " values ('000000','SHT01','WDT001',88,0,now())").execute();
        new ParamQuery("replace into s_link_shop_balance (corp_no_,shop_code_,total_amount_,balance_) values"
                + " ('000000','SHT01',12345.5,77)").execute();
        signIn("admin", "admin123");
        assertTrue(get("FrmMoneyReview").body().contains("order_sn=WDT001"));
        get("FrmMoneyReview.transfer?shop_code=SHT01&order_sn=WDT001");
        assertEquals(1, new ParamQuery("select status_ from s_link_shop_withdrawal where order_sn_='WDT001'").open()
                .getInt("status_"));
        assertTrue(get("FrmMoneyReview").body().contains("订单状态改为已转账"));
        get("FrmMoneyReview.transfer?shop_code=SHT01&order_sn=WDT001");
        assertTrue(get("FrmMoneyReview").body().contains("不是待转账状态"));

        String analysis = get("FrmMoneyAnalysis").body();
        // The shop's total of 12345.5 is expected with a thousands separator.
        assertTrue(analysis.contains("测试店铺甲") && analysis.contains("12,345.5"), analysis);
    }
}
