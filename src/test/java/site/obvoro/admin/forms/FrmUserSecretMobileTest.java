/*
 * Checks changing a user's secret mobile. A code is sent, and a second request while it is still
 * valid gets a reminder instead. The sent text is found in the message list, a wrong code is
 * refused and the right one stores the number in SecretMobile_.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import outside.sms.SmsGateway;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmUserSecretMobileTest extends WebTestBase {

    @Test
    void changesSecretMobileWithTheSentCodeOnly() throws Exception {
        String user = createUser("000000711", "pass123", "SysAdmin", false);
        // A fresh number per run: eight zero-padded digits of nanoTime after the 139 prefix.
        String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000);
        signIn("admin", "admin123");
        String sent = get("FrmUserSecretMobile.sendVerifyCode?userCode=" + user + "&mobile=" + mobile).body();
        assertTrue(sent.contains("验证码已经发"), sent);
        // Repeating the request at once is answered with the validity reminder rather than the
        // sent message.
        assertTrue(get("FrmUserSecretMobile.sendVerifyCode?userCode=" + user + "&mobile=" + mobile).body().contains("分钟内有效，请检查"));
        // Keeps the first six digits after the leading non-digit text of the last message sent to
        // this number.
        String code = SmsGateway.lastText(mobile).replaceAll("\\D*(\\d{6})\\D*.*", "$1");
        // The same text must also show in the sent-message list when searched by number.
        assertTrue(get("TSchSendMessage?submit=1&SearchText_=" + mobile).body().contains(SmsGateway.lastText(mobile)));

        // 000000x can never equal a six-digit sent code.
        String wrong = get("FrmUserSecretMobile?userCode=" + user + "&mobile=" + mobile + "&verifyCode=000000x&opera=true").body();
        assertTrue(wrong.contains("验证码无效，请重新获取"), wrong);
        HttpResponse<String> ok = get("FrmUserSecretMobile?userCode=" + user + "&mobile=" + mobile + "&verifyCode=" + code + "&opera=true");
        // The body is passed as the failure message, so a refused save shows why.
        assertEquals(302, ok.statusCode(), ok.body());
        assertEquals(mobile, new ParamQuery("select SecretMobile_ from s_userinfo where Code_=?", user).open().getString("SecretMobile_"));
    }
}
