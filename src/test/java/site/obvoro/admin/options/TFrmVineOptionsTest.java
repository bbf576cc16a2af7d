/*
 * Tests the corporate options page by posting to TFrmVineOptions.modify and checking the effect in
 * three ways. It calls the option reader classes directly with a hand-made session handle, reads
 * the rendered list, and reads rows in s_vineoptions, s_ourinfo, StockNum and s_userlogs. It
 * covers plain on/off switches, integer validation, saving account details, and the safety-stock
 * sync option, which needs a warehouse.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.options.corp.AllowMallShare;
import site.obvoro.common.admin.options.corp.CorpOptions;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmVineOptionsTest extends WebTestBase {
    private final IHandle handle = handle();

    /**
     * Builds an IHandle whose session reports corp 000000 and user admin, so option readers run
     * without a web request. The lambda returns the same session on every call.
     */
    private static IHandle handle() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        return () -> session;
    }

    /**
     * Posts name/value pairs to the modify action for the given option code and returns the page
     * body.
     */
    private String modify(String code, String... pairs) throws Exception {
        return postForm("TFrmVineOptions.modify?code=" + code, pairs).body();
    }

    @Test
    void listSwitchTwoOnAndOneOffThenReadersAnswer() throws Exception {
        // Deletes each option's stored value and replaces its system option definition, so every
        // run starts with nothing stored. The definitions go under group 开关测试, which the list
        // check looks for.
        for (String code : new String[] { "AllowMallShare", "CusCreditLiit" }) {
            new ParamQuery("delete from s_vineoptions where CorpNo_='000000' and Code_=?", code).execute();
            new ParamQuery("replace into s_system_option (no_,code_,name_,group_,index_,category_,status_)"
                    + " values ('1',?,?,'开关测试',1,0,0)", code, code).execute();
        }
        signIn("admin", "admin123");
        assertTrue(modify("AllowMallShare", "opera", "1", "common", "on").contains("设置成功"));
        // common2 is sent alongside common, and CusCreditLiit is still expected to read as on.
        assertTrue(modify("CusCreditLiit", "opera", "1", "common", "on", "common2", "on").contains("设置成功"));
        assertTrue(modify("AllowMallShare", "opera", "1", "common", "off").contains("设置成功"));
        // A non-integer value is refused with the must-be-an-integer message.
        assertTrue(modify("PurSafetyRateDefault", "opera", "1", "PurSafetyRateDefault", "abc").contains("此值必须为整数"));

        // AllowMallShare was turned on and then off, so the last post decides its value.
        assertEquals("off", AllowMallShare.value(handle));
        assertTrue(CorpOptions.isOn(handle, Application.getBean(CusCreditLiit.class)));
        String list = get("TFrmVineOptions").body();
        assertTrue(list.contains("开关测试") && list.contains("CusCreditLiit") && list.contains("<span>on</span>"), list);
        // The log records the change as on => off, which shows the old value was read before
        // saving.
        assertFalse(new ParamQuery("select Log_ from s_userlogs where CorpNo_='000000' and Log_ like ?",
                "%AllowMallShare：on => off").open().eof());
    }

    @Test
    void savingTheBookInfoKeepsTheBalance() throws Exception {
        // Seeds a known balance of 100 so the save can be shown to leave it alone.
        new ParamQuery("update s_ourinfo set Balance_=100 where CorpNo_='000000'").execute();
        signIn("admin", "admin123");
        // Short name and name are posted back as they stand in the table, so only the area
        // changes.
        String page = modify("BookInfo_Set", "opera", "1", "ShortName_", value("select ShortName_ from s_ourinfo where CorpNo_='000000'"),
                "Name_", value("select Name_ from s_ourinfo where CorpNo_='000000'"), "Area1_", "海外其它地区");
        assertTrue(page.contains("帐套资料修改成功"), page);
        // value() returns the decimal column as the text 100.0.
        assertEquals("100.0", value("select Balance_ from s_ourinfo where CorpNo_='000000'"));
    }

    @Test
    void safetyStockSyncNeedsWarehouseAndMovesTheDifferenceToIt() throws Exception {
        String part = "P" + System.nanoTime() % 100000000L;
        new ParamQuery("delete from s_vineoptions where CorpNo_='000000' and Code_='SafetyStockSynPartStock'").execute();
        // The part's safe stock is 10 and warehouse W2 holds 4. Switching on with W1 is expected
        // to give W1 the difference, 10 − 4 = 6.
        new ParamQuery("insert into PartInfo (CorpNo_,Code_,SafeStock_,AppDate_) values ('000000',?,10,now())", part)
                .execute();
        new ParamQuery("insert into StockNum (CorpNo_,CWCode_,PartCode_,SafeStock_) values ('000000','W2',?,4)", part)
                .execute();
        signIn("admin", "admin123");
        // Turning the option on without whCode is refused.
        assertTrue(modify("SafetyStockSynPartStock", "opera", "1", "common", "on").contains("请输入仓别！"));
        assertTrue(modify("SafetyStockSynPartStock", "opera", "1", "common", "on", "whCode", "W1").contains("设置该参数成功！"));
        String sql = "select SafeStock_ from StockNum where CorpNo_='000000' and CWCode_=? and PartCode_=?";
        assertEquals(6, new ParamQuery(sql, "W1", part).open().getDouble("SafeStock_"));

        assertTrue(modify("SafetyStockSynPartStock", "opera", "1", "common", "off").contains("设置该参数成功！"));
        // After switching off, W2's safe stock is expected to read 0.
        assertEquals(0, new ParamQuery(sql, "W2", part).open().getDouble("SafeStock_"));
        // The pattern has no wildcard, so the log text must match it exactly.
        assertFalse(new ParamQuery("select Log_ from s_userlogs where CorpNo_='000000' and Log_ like ?",
                "SafetyStockSynPartStock 此参数由开变成关").open().eof());
    }
}
