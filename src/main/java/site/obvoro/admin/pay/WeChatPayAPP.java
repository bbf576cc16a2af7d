/*
 * Places an APP order and turns the prepay id into the signed parameter set the mobile app needs
 * to open payment, using the open-platform credentials of the base class.
 */
package site.obvoro.admin.pay;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import site.obvoro.common.core.WorkingException;

/**
 * 手机 App 内的微信支付，以开放平台 wx.Open_AppId 与商户 wx.Open_MchId、wx.Open_MchKey 下单
 */
public class WeChatPayAPP extends WeChatPay {

    public WeChatPayAPP(IHandle handle, ServerConfig config) {
        super(handle, config);
    }

    @Override
    protected String tradeType() {
        return "APP";
    }

    /** 下单，返回 App 调起支付所需的参数 */
    public Map<String, String> requestPay(String body) throws WorkingException, IOException {
        // Throws on a refused amount or a failed order, so the lines below run only after a
        // successful order.
        Map<String, String> result = unifiedOrder(body);
        // A second set with its own nonce and its own signature over these keys, made with the
        // same merchant key as the order.
        Map<String, String> pay = new TreeMap<>();
        pay.put("appid", appId());
        pay.put("partnerid", mchId());
        pay.put("prepayid", result.get("prepay_id"));
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", Utils.getGuid());
        // Seconds since the epoch, not milliseconds.
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("sign", sign(pay, key()));
        return pay;
    }
}
