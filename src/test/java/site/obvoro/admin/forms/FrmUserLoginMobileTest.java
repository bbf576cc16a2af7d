/*
 * Checks changing a user's login mobile. A malformed number is refused, and a code is sent to a
 * fresh number and read back from the SMS gateway. A wrong code is refused, and the right one
 * saves the number into both Mobile_ and SecretMobile_. Finally, the same number cannot be reused
 * as another account's login mobile.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import outside.sms.SmsGateway;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmUserLoginMobileTest extends WebTestBase {

    @Test
    void changesLoginMobileWithTheSentCodeOnly() throws Exception {
        String user = createUser("000000712", "pass123", "SysAdmin", false);
        // Builds an 11-digit number from nanoTime modulo 10^8, zero-padded to eight digits; for
        // example 123456789 gives 23456789 and the number 13723456789.
        String mobile = "137" + String.format("%08d", System.nanoTime() % 100000000);
        signIn("admin", "admin123");
        assertTrue(get("FrmUserLoginMobile.sendVerifyCode?userCode=" + user + "&mobile=12").body().contains("新手机号格式错误"));
        assertTrue(get("FrmUserLoginMobile.sendVerifyCode?userCode=" + user + "&mobile=" + mobile).body().contains("验证码已经发"));
        // Keeps the first six digits that follow the leading non-digit text of the last message,
        // which assumes the code is the first digit run in it.
        String code = SmsGateway.lastText(mobile).replaceAll("\\D*(\\d{6})\\D*.*", "$1");

        // Every attempt below shares these parameters and differs only in the verifyCode appended
        // at the end.
        String base = "FrmUserLoginMobile?userCode=" + user + "&mobile=" + mobile + "&isSecretMobile=true&opera=true&verifyCode=";
        // The x suffix keeps this value from ever matching a six-digit sent code.
        assertTrue(get(base + "999999x").body().contains("验证码无效，请重新获取"));
        assertEquals(302, get(base + code).statusCode());
        DataSet row = new ParamQuery("select Mobile_,SecretMobile_ from s_userinfo where Code_=?", user).open();
        assertEquals(mobile, row.getString("Mobile_"));
        assertEquals(mobile, row.getString("SecretMobile_"));
        // The number now belongs to this user, so sending a code to it for admin is refused.
        assertTrue(get("FrmUserLoginMobile.sendVerifyCode?userCode=admin&mobile=" + mobile).body().contains("不允许重复使用相同的登录手机"));
    }
}
