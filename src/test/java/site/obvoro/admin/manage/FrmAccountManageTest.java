/*
 * Runs one account through management. It is found by search, its email and ERP code are edited
 * and saved, an unlock is requested, and its password is reset. Finally it signs in with the reset
 * password. The userId taken from the search result's modify link ties every later request to that
 * account.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmAccountManageTest extends WebTestBase {

    @Test
    void searchModifyUnlockAndResetAccount() throws Exception {
        createUser("acct_t1", "secret1", null, false);
        signIn("admin", "admin123");
        String list = postForm("FrmAccountManage", "submit", "search", "SearchText_", "acct_t1", "Enabled_", "1").body();
        assertTrue(list.contains("测试acct_t1"));
        // The userId is taken from the modify link as a run of hex digits and hyphens.
        Matcher matcher = Pattern.compile("FrmAccountManage.modify\\?userId=([0-9a-f-]+)").matcher(list);
        assertTrue(matcher.find());
        String userId = matcher.group(1);

        assertTrue(postForm("FrmAccountManage.modify?userId=" + userId, "opera", "save", "Email_", "t1@example.com",
                "ERPCode_", "A01#u1", "Enabled_", "1").body().contains("修改成功"));
        assertTrue(get("FrmAccountManage.modify?userId=" + userId).body().contains("t1@example.com"));
        assertTrue(get("FrmAccountManage.userList?userId=" + userId).body().contains("acct_t1"));
        get("FrmAccountManage.unlock");
        // The unlock result is reported on the next userList page.
        assertTrue(get("FrmAccountManage.userList").body().contains("已解锁"));

        get("FrmAccountManage.resetPassword?userId=" + userId);
        // After the reset, the modify page must state the initial password 123456. Signing in with
        // it must then return 302.
        assertTrue(get("FrmAccountManage.modify?userId=" + userId).body().contains("初始密码 123456"));
        assertEquals(302, signIn("acct_t1", "123456").statusCode());
    }
}
