/*
 * Checks that recharges through Alipay and WeChat Pay create an unpaid s_paylog row. The row
 * becomes paid, and the balance rises, only when a notification with a valid signature arrives.
 * Alipay notifications are signed here with the test key pair, whose public half is set as the
 * alipay.public_key system property. WeChat notifications are signed with WeChatPay.sign using the
 * configured merchant key. Rows are found by their Body_ text, newest first, so each check reads
 * the row just created.
 */
package site.obvoro.admin.pay.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.DataSet;

import com.alipay.api.internal.util.AlipaySignature;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.pay.WeChatPay;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class PayFormsTest extends WebTestBase {
    /** 仅供测试的支付宝密钥对：以其公钥代替设置中的支付宝公钥，以其私钥签名通知 */
    private static final String TEST_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC8xX1PxyoHknRlZXl+XHHHqKTG+5RjwUacuc7dyOPX/Q4X93+js8RpwPtKsM0roL6dVQEEWX4W9u9yhS0ugs3o36AYVau/YVtemFPhN5x1jvtFeV6QuI15ghs1g8oqzEiC5GYhs0yX2jXCXngyQw8gG3OyY3XHvWvRgs5Leuxp9osk6Au3NCt+3tJZWsziZ4vsYygIpE8BJ0CxHfK8ohe007DulEXX2lckWO1dfcAMVKzDQ2V3nqMtxYMHrwlzHmti44C0MTd8Tuct4Pffnuj/ntrhJWS11vSut+tyFTuT54urqAWgrZpxVnd1FKCsf639hcIv1K9LCixFHhbsyg1vZnZVVGHPmoTYVZaar34fRCTkFd9hUuveaVr9BJdmeE5/FIWBj150If0ZTm41iHW3V4ZhurF/dLWVAZsRDyaDul1IcaxFfehrdrheCfOKbyXq7gtFPW+P3+wrC77b4DLn5RuDtCmoyxZtFgW7++hFimmm+n5U33JoiLEGRy9CuDN8y1mhCeamcZg8KONNzjcKcBunLQup4WMI/2qtm8W8bSy7tootxA9PkQIhB0EH7K0LSvo4Z8wZws23uRvORhcvQ1vSzRaMuiXljOj5N+zZLYzrqZlEY19vrvmq4qT7mEkcKRUZ6MGdVB5em8kiDbyfKjF4Oz/OnjHqDbX9UVFlenq+M/T6aDEIoRAYdLLHJK5HLH6nbM5iHcR3/PleH/6gUF76l2TqpNqIuTJ9CaB4PN3R3+Qw6Xb43artLBzaQTBSDjbWSPi1WhiwlPCGoX1Ejk61DqSlvqHsZ2RtVFsQcrycagp40NWNdzEHkUkfzPZG8gIFU+jAATgsqlNLXTvLngESkNC69+fYmX2VeVANhZHbI6jolGmoAjN04XpKdHN2hLkv8akikw3924ezfQviZVGWtb3Q5+VD+5d2Ff3e30eP0L7maDxyKDCN4YCX6tTD/tkRVkZTm7qTpM2ojeL3skhfIsSDeiblDlRiEsf0Gsvnt9Ol4ykU3IHpPkrRnG9bLR9B75sT5sGxlMbTaA4T6nRHaHHgGYcjxun1dru1OACb4UIljRvTO5rM0dNY+yLfdcqAv8TZTDGc763CeTOUkRx/vBSwDHyfsfyPNHR3Jz2pLxDe/c42BiHlBsJKvdDfIaRZogdY5+PA0KDlRnIeBnjOFf3HdImgxB+Sfh4mhv3IzoAOdpLPjE7lrARF162khStFHvGWTEuKxoc8IZ4Hx6CNwjtVA6/KW/a86yE2BQiY8z1vIiNfGmmAn882rHCLLaRyQmhNsHcGEMShG/7Ye2Z0tVmGR9okmA3d4a4+MAONB8e2+a9hY8n6qsD7+oCAdhyMQphPJ1a99FSmZgU+tAjMBBqSyKynL9r8L7xMuytiLsjxFqHeWaOZFwVBPtJpZC36orw/C2ewg3kwS63fKOYXOfstRUk4UdtUzV8Xk2vfbsd1+j204oUEJ9rjfuK1kSQiR7jSf93S5Tp9lYqKPJUjbk0BEmbFiIkN6QpyHhp2g7mIyj1i056A1aDr6wJ00wZ160KwCtGwFugar8RUbV2ovFW6TK1wjNC=";

    static {
        System.setProperty("alipay.public_key", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvMV9T8cqB5J0ZWV5flxxx6ikxvuUY8BJ8cqdsJDU0/1+EOefo4eGYsCIE3DN5o1uMDwE1jANGPYtZo0eJIKe4etwSF68fxCcZm2GJ2dH9Jm5jsA9RpBtuY3bNo+J8IC7BPA0IZd6y9ozggZ6axsNml+WHENkBLyXV6Y+SIraW+sZb9yr+WUKfupTUAc8JDNKMFKHBM2PTzOkoiYjeJGsNd+Sb8Rxl/bYpFV+KpKBEDT2jTNSNXpRaZGQVoJLZVZ8X+dCOBT7NyqacPVJ2r7XP6IosS1U9+bgnMfnKUSW2dt6Inglm7SHKCncNEQicX9vNY4jcdSvTgm2hyoM8sLuLwIDAQAB");
    }

    /**
     * Sorting by UID_ descending leaves the cursor of open() on the newest payment with this body.
     */
    private DataSet payLog(String body) {
        return new ParamQuery("select * from s_paylog where CorpNo_='000000' and Body_=? order by UID_ desc", body).open();
    }

    /**
     * Joins params as k=v pairs with & and URL-encodes only the values. With a TreeMap the keys
     * come out sorted; for example, {a=1 2, b=x} gives a=1+2&b=x.
     */
    private String query(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        params.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append("=")
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return text.toString();
    }

    /**
     * Posts a raw XML body, the form that WeChat notifications take.
     */
    private HttpResponse<String> postXml(String path, String xml) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void alipayRechargeStaysUnpaidUntilASignedNotification() throws Exception {
        // The payment request page is reachable before signing in.
        assertTrue(get("FrmPayRequest").body().contains("请选择支付方式"));
        signIn("admin", "admin123");
        String form = get("FrmAlipayPage?subject=" + URLEncoder.encode("充值18", StandardCharsets.UTF_8)
                + "&total_amount=12&return_url=FrmAlipayReturn&notify_url=FrmAlipayNotify").body();
        // The page answers with a form that posts to the gateway.
        assertTrue(form.contains("<form") && form.contains("gateway.do"), form);
        DataSet log = payLog("充值18");
        // Status_ 0 means unpaid. The row's TradeNo_ is used below as out_trade_no.
        assertEquals(0, log.getInt("Status_"));
        String tradeNo = log.getString("TradeNo_");
        // An amount of 0 is already refused with the less-than-0 message.
        assertTrue(get("FrmAlipayWap?total_amount=0").body().contains("金额不允许小于0"));
        assertTrue(get("FrmAlipayWap?total_amount=5").body().contains("<form"));
        // The wap page records its row under the fixed subject FrmAlipayWap.SUBJECT_NAME.
        assertEquals(0, payLog(FrmAlipayWap.SUBJECT_NAME).getInt("Status_"));

        // Coming back through the return page with no notification does not mark the order paid:
        // the redirect goes to the action result page with result=false.
        HttpResponse<String> back = get("FrmAlipayReturn?out_trade_no=" + tradeNo);
        String location = back.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmActionResult") && location.contains("result=false"), location);
        // The location is cut to start at TFrmActionResult so that get() resolves it against the
        // forms base.
        String result = get(location.substring(location.indexOf("TFrmActionResult"))).body();
        assertTrue(result.contains("支付失败，请联系客服核查") && result.contains("pay_err.png"), result);

        // The TreeMap keeps keys sorted. trade_no is built from tradeNo so it differs per run,
        // body carries corp 000000, and total_amount matches the 12 ordered.
        Map<String, String> notify = new TreeMap<>(Map.of("out_trade_no", tradeNo, "trade_no", "2026" + tradeNo, "body", "000000",
                "total_amount", "12.00", "trade_status", "TRADE_SUCCESS", "sign_type", "RSA2"));
        // getSignCheckContentV1 builds the content to sign from the sorted parameters, and rsaSign
        // signs it with the test private key using RSA2.
        notify.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(notify), TEST_PRIVATE_KEY, "UTF-8", "RSA2"));
        // Copies the signed map and changes only the amount, so the signature no longer matches.
        Map<String, String> forged = new TreeMap<>(notify);
        forged.put("total_amount", "1200.00");
        // The mismatched notification is answered fail and the row stays unpaid.
        assertEquals("fail", post("FrmAlipayNotify?" + query(forged), "").body());
        assertEquals(0, payLog("充值18").getInt("Status_"));
        // The balance is read just before the valid notification so the rise can be checked
        // exactly: 12 is added.
        double balance = new ParamQuery("select Balance_ from s_ourinfo where CorpNo_='000000'").open().getDouble("Balance_");
        assertEquals("success", post("FrmAlipayNotify?" + query(notify), "").body());
        assertEquals(1, payLog("充值18").getInt("Status_"));
        assertEquals(balance + 12, new ParamQuery("select Balance_ from s_ourinfo where CorpNo_='000000'").open().getDouble("Balance_"));
    }

    @Test
    void weChatPaymentStaysUnpaidAndRefusesABadSignature() throws Exception {
        signIn("admin", "admin123");
        String answer = postForm("FrmWeChatPay?device=pc", "amount", "3", "notifyUrl", "TFrmRechargeNotify.notifyWechatpay").body();
        assertTrue(answer.contains("successNative") && answer.contains("weixin://wxpay/bizpayurl"), answer);
        // WeChat recharges are logged under the same subject as the Alipay wap page.
        DataSet log = payLog(FrmAlipayWap.SUBJECT_NAME);
        assertEquals(0, log.getInt("Status_"));
        // Fee_ holds the amount in yuan (3), while the notification's total_fee is in fen (300).
        assertEquals(3, log.getDouble("Fee_"));

        Map<String, String> notify = new TreeMap<>(Map.of("result_code", "SUCCESS", "mch_id", "1900000002", "out_trade_no",
                log.getString("TradeNo_"), "transaction_id", "42" + log.getString("TradeNo_"), "attach", "000000", "total_fee", "300"));
        // A notification signed with the wrong key is answered FAIL and Status_ stays 0.
        notify.put("sign", WeChatPay.sign(notify, "wrong-key"));
        assertTrue(postXml("TFrmRechargeNotify.notifyWechatpayNative", WeChatPay.toXml(notify)).body().contains("FAIL"));
        assertEquals(0, payLog(FrmAlipayWap.SUBJECT_NAME).getInt("Status_"));
        // put replaces the earlier sign value. Re-signed with the wx.Open_MchKey server setting,
        // the same notification succeeds.
        notify.put("sign", WeChatPay.sign(notify, ServerConfig.getInstance().getProperty("wx.Open_MchKey")));
        assertTrue(postXml("TFrmRechargeNotify.notifyWechatpayNative", WeChatPay.toXml(notify)).body().contains("SUCCESS"));
        // Queried by TradeNo_, so the check does not depend on which row is newest.
        assertEquals(1, new ParamQuery("select Status_ from s_paylog where TradeNo_=?", log.getString("TradeNo_")).open().getInt("Status_"));
    }
}
