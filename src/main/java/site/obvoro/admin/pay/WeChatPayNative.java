/*
 * Places a NATIVE (QR code) order with the base class credentials and returns only the QR code
 * content and the prepay id from the reply, without a second signature.
 */
package site.obvoro.admin.pay;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import site.obvoro.common.core.WorkingException;

/**
 * 电脑上的微信扫码支付（Native），以开放平台 wx.Open_AppId 与商户 wx.Open_MchId、wx.Open_MchKey 下单
 */
public class WeChatPayNative extends WeChatPay {

    public WeChatPayNative(IHandle handle, ServerConfig config) {
        super(handle, config);
    }

    @Override
    protected String tradeType() {
        return "NATIVE";
    }

    /** 下单，返回付款二维码的内容 code_url 与预付单 prepay_id */
    public Map<String, String> requestPay(String body) throws WorkingException, IOException {
        Map<String, String> result = unifiedOrder(body);
        Map<String, String> pay = new TreeMap<>();
        pay.put("code_url", result.get("code_url"));
        pay.put("prepay_id", result.get("prepay_id"));
        return pay;
    }
}
