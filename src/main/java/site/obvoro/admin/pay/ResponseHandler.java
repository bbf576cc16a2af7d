/*
 * Handles a WeChat Pay callback: the constructor reads the whole request body once as UTF-8 and
 * parses it with WeChatPay.parseXml into name/value items. The merchant key must be set with
 * setKey before isWeChatSign, which recomputes the signature over those items; sendToWeChat writes
 * the XML reply to the same response.
 */
package site.obvoro.admin.pay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.WorkingException;

/**
 * 微信支付的回调：读出请求内容（XML）的各项，以商户密钥验证其签名，并向微信写回应答
 */
public class ResponseHandler {
    private final HttpServletResponse response;
    /**
     * Parsed once in the constructor; isWeChatSign and getItems both read this map.
     */
    private final Map<String, String> items;
    /**
     * Stays null until setKey is called, and isWeChatSign returns false while it is null.
     */
    private String key;

    public ResponseHandler(HttpServletRequest request, HttpServletResponse response) throws WorkingException {
        this.response = response;
        try {
            // The stream is read to the end, so the body cannot be read again from the request
            // after this.
            this.items = WeChatPay.parseXml(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new WorkingException("读取微信回调失败：" + e.getMessage());
        }
    }

    /** 商户密钥 */
    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** 回调带有签名，且与以商户密钥算出的相同 */
    public boolean isWeChatSign() {
        String sign = items.get("sign");
        // WeChatPay.sign leaves out the "sign" item itself, so the received items can be passed as
        // they are; a missing sign or key gives false without computing anything.
        return sign != null && key != null && sign.equals(WeChatPay.sign(items, key));
    }

    /**
     * Sends the reply XML, e.g. one built with WeChatPay.toXml, as text/xml in UTF-8 and flushes
     * it.
     */
    public void sendToWeChat(String xml) throws WorkingException {
        try {
            response.setContentType("text/xml;charset=utf-8");
            response.getWriter().write(xml);
            response.getWriter().flush();
        } catch (IOException e) {
            throw new WorkingException("应答微信失败：" + e.getMessage());
        }
    }
}
