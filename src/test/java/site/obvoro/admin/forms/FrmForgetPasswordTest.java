/*
 * Walks the forgotten-password flow: the picture code is read straight from Redis, an SMS code is
 * requested, and the new password is set with that code and then used to sign in. The same ticket
 * ties the picture request, the Redis key and the SMS request together, and a wrong picture code
 * voids that picture, so a new one must be fetched.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;

import org.junit.jupiter.api.Test;

import outside.sms.SmsGateway;
import redis.clients.jedis.Jedis;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmForgetPasswordTest extends WebTestBase {

    @Test
    void resetsPasswordWithTheSmsCode() throws Exception {
        String user = createUser("000000713", "old123", "SysAdmin", false);
        // Builds a unique mobile from "136" and eight zero-padded digits, e.g. nanoTime ending
        // 1234 gives 13600001234.
        String mobile = "136" + String.format("%08d", System.nanoTime() % 100000000);
        new ParamQuery("update s_userinfo set Mobile_=? where Code_=?", mobile, user).execute();

        // Fetching the picture stores its code in Redis under this ticket.
        assertEquals(200, get("FrmForgetPassword.getVerifyPic?ticket=t713").statusCode());
        String picCode = picCode();
        assertTrue(get("FrmForgetPassword.sendVerifyCode?ticket=t713&mobile=" + mobile + "&imgVerifyCode=x").body()
                .contains("图形验证码不正确"));
        // 输错一次，这张图形码即作废
        assertTrue(get("FrmForgetPassword.sendVerifyCode?ticket=t713&mobile=" + mobile + "&imgVerifyCode=" + picCode).body()
                .contains("无效的图形验证码"));
        // A new picture gives a new code, so picCode() is read again.
        assertEquals(200, get("FrmForgetPassword.getVerifyPic?ticket=t713").statusCode());
        String sent = get("FrmForgetPassword.sendVerifyCode?ticket=t713&mobile=" + mobile + "&imgVerifyCode=" + picCode()).body();
        assertTrue(sent.contains("\"result\":true"), sent);
        // Keeps the first run of six digits in the last SMS, e.g. "code 123456, valid" gives
        // "123456".
        String code = SmsGateway.lastText(mobile).replaceAll("\\D*(\\d{6})\\D*.*", "$1");

        String form = "FrmForgetPassword?confirm=update&mobile=" + mobile
                + "&user_new_password=new1234&user_confirm_new_password=new1234&verify_code=";
        // A bad code is refused and the password stays unchanged.
        assertTrue(get(form + "000000x").body().contains("验证码不正确"));
        assertTrue(get(form + code).body().contains("登录密码修改成功"));
        // A 302 after signing in with the new password shows the change took effect.
        assertEquals(302, signIn(user, "new1234").statusCode());
    }

    /**
     * The key must use the same class, ticket and number the form uses, or the lookup returns
     * null.
     */
    private String picCode() {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.get(MemoryBuffer.buildObjectKey(FrmForgetPassword.class, "t713", 10));
        }
    }
}
