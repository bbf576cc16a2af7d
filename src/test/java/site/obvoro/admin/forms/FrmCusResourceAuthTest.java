/*
 * Tests granting a customer to a user through the customer-resource form. It inserts a uniquely
 * coded customer, lists unassigned customers for a user code, posts a grant and checks the
 * cussales row and the user's assign flag in the database before listing granted customers.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmCusResourceAuthTest extends WebTestBase {

    @Test
    void grantCustomerToUserAndListIt() throws Exception {
        // Last eight digits of the clock keep codes unique between runs, e.g. 1712345678901 gives
        // 45678901.
        String stamp = String.valueOf(System.currentTimeMillis() % 100000000);
        String cusCode = "RA" + stamp;
        String userCode = "ra" + stamp;
        new ParamQuery("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,AppDate_) values ('000000',?,?,?,now())",
                cusCode, "授权" + stamp, "授权客户" + stamp).execute();
        signIn("admin", "admin123");
        // status_=0 asks for customers not yet granted; the listing sets which user the next grant
        // applies to.
        String list = get("FrmCusResourceAuth?userCode=" + userCode + "&status_=0").body();
        assertTrue(list.contains("授权客户" + stamp) && list.contains("未授权"), list);

        // The grant carries no user code, so it relies on the user chosen by the previous listing.
        postForm("FrmCusResourceAuth.cusAuth", "opera", "1", "checkBoxName", cusCode);
        DataSet row = new ParamQuery("select Status_,Level_ from cussales where CusCode_=? and SalesCode_=?", cusCode,
                userCode).open();
        // Both Status_ and Level_ must be 1 for the new link.
        assertEquals(1, row.getInt("Status_"));
        assertEquals(1, row.getInt("Level_"));
        assertTrue(new ParamQuery("select cus_assign_auth_ from s_userinfo_open_auth where user_code_=?", userCode).open()
                .getBoolean("cus_assign_auth_"));
        // status_=1 lists granted customers, and the page still carries the grant message.
        list = get("FrmCusResourceAuth?userCode=" + userCode + "&status_=1").body();
        assertTrue(list.contains("授权客户" + stamp) && list.contains("客户资源变更成功"), list);
    }
}
