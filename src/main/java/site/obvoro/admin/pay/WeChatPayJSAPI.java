/*
 * Places a JSAPI order for the user given by setOpenid, using the wx.appid, wx.mch_id and
 * wx.partner_key settings in place of the base credentials. requestPay turns the prepay id into a
 * signed parameter set and returns it as JSON for a web page; setOpenid must be called before
 * requestPay so the openid is in the order.
 */
package site.obvoro.admin.pay;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import site.obvoro.common.core.WorkingException;

/**
 * 微信公众号、小程序内的支付（JSAPI），以公众号 wx.appid 与商户 wx.mch_id、wx.partner_key 下单
 */
public class WeChatPayJSAPI extends WeChatPay {
    private String openid;

    public WeChatPayJSAPI(IHandle handle, ServerConfig config) {
        super(handle, config);
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    /**
     * Overriding the credential getters also changes which values unifiedOrder and the page
     * signature use.
     */
    @Override
    protected String appId() {
        return config.getProperty("wx.appid");
    }

    @Override
    protected String mchId() {
        return config.getProperty("wx.mch_id");
    }

    @Override
    protected String key() {
        return config.getProperty("wx.partner_key");
    }

    @Override
    protected String tradeType() {
        return "JSAPI";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Called by unifiedOrder before signing, so the openid is part of the order signature.
        params.put("openid", openid);
    }

    /** 下单，返回网页调起支付所需的参数（JSON） */
    public String requestPay(String body) throws WorkingException, IOException {
        Map<String, String> result = unifiedOrder(body);
        // Key names here are camelCase (appId, timeStamp, nonceStr), unlike the order parameters,
        // and all five are signed.
        Map<String, String> pay = new TreeMap<>();
        pay.put("appId", appId());
        pay.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("nonceStr", Utils.getGuid());
        // The prepay id is passed as "prepay_id=<id>" in the package field.
        pay.put("package", "prepay_id=" + result.get("prepay_id"));
        pay.put("signType", "MD5");
        // The signature goes under paySign rather than sign; it is added after signing, so it is
        // not part of its own input.
        pay.put("paySign", sign(pay, key()));
        return JsonCoder.toJson(pay);
    }
}
