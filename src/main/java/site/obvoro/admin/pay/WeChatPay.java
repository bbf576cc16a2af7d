/*
 * Base for WeChat Pay orders: a subclass supplies the trade type and may override the credentials
 * and add parameters, and unifiedOrder builds, signs and posts the order. Callers set amount,
 * order number and notify path before calling the subclass's requestPay, which calls unifiedOrder.
 * The static sign, toXml and parseXml also serve ResponseHandler for callbacks.
 */
package site.obvoro.admin.pay;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.WorkingException;

/**
 * 微信支付（V2 接口）的统一下单：以商户密钥签名的 XML 发往设置 wechat.pay.host 的 /pay/unifiedorder，
 * 附加数据 attach 为帐套代码，支付结果由 notifyUrl（表单）回调
 */
public abstract class WeChatPay {
    /**
     * Matches one element and captures its name and text, unwrapping CDATA when present; the
     * lookahead skips the root <xml> so its children are matched one by one instead of the whole
     * document being taken as one item, and DOTALL lets a value span lines.
     */
    private static final Pattern ITEM = Pattern.compile("<(?!xml>)(\\w+)>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</\\1>", Pattern.DOTALL);
    protected final IHandle handle;
    protected final ServerConfig config;
    /**
     * Yuan as decimal text, e.g. "12.5"; unifiedOrder turns it into fen.
     */
    private String amount;
    private String orderNo;
    private String notifyUrl;

    protected WeChatPay(IHandle handle, ServerConfig config) {
        this.handle = handle;
        this.config = config;
    }

    /** 金额（元） */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /** 回调的表单（如 TFrmRechargeNotify.notifyWechatpay） */
    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /** 开放平台的 wx.Open_AppId（App 与扫码支付；公众号支付另设） */
    protected String appId() {
        return config.getProperty("wx.Open_AppId");
    }

    /** 商户号 wx.Open_MchId */
    protected String mchId() {
        return config.getProperty("wx.Open_MchId");
    }

    /** 商户密钥 wx.Open_MchKey */
    protected String key() {
        return config.getProperty("wx.Open_MchKey");
    }

    protected abstract String tradeType();

    /** 各支付方式另加的下单参数 */
    protected void addParams(Map<String, String> params) {
    }

    /** 统一下单，返回微信的应答；金额有误或下单失败时抛出 */
    protected Map<String, String> unifiedOrder(String body) throws WorkingException, IOException {
        // Missing, zero or negative amounts are refused before anything is sent; text that is not
        // a number makes new BigDecimal throw NumberFormatException.
        if (Utils.isEmpty(amount) || new BigDecimal(amount).signum() <= 0)
            throw new WorkingException("金额必须大于0");
        // A TreeMap keeps the parameters sorted by name, which also fixes the element order of the
        // XML.
        Map<String, String> params = new TreeMap<>();
        params.put("appid", appId());
        params.put("mch_id", mchId());
        params.put("nonce_str", Utils.getGuid());
        params.put("body", body);
        // The account set code travels as attach, so the callback can tell which account set the
        // payment belongs to.
        params.put("attach", handle.getCorpNo());
        params.put("out_trade_no", orderNo);
        // Yuan to fen: "12.5" becomes 1250, while "0.015" becomes 1.5, whose stripped scale is 1,
        // so it is refused below.
        BigDecimal fee = new BigDecimal(amount).movePointRight(2);
        if (fee.stripTrailingZeros().scale() > 0)
            throw new WorkingException("金额最多保留两位小数");
        // setScale(0) is exact here because the check above proved there is no fraction left.
        params.put("total_fee", fee.setScale(0).toPlainString());
        params.put("spbill_create_ip", "127.0.0.1");
        // The callback URL joins the external address, the forms path and notifyUrl with slashes.
        params.put("notify_url", MyConfig.product().external() + "/" + Application.getBean(IAppConfig.class).getFormsPath() + "/"
                + notifyUrl);
        params.put("trade_type", tradeType());
        // Subclass parameters are added before signing so that they are covered by the signature.
        addParams(params);
        params.put("sign", sign(params, key()));
        String url = "https://" + config.getProperty("wechat.pay.host", "api.mch.weixin.qq.com") + "/pay/unifiedorder";
        Map<String, String> result = parseXml(new Curl().doPost(url, new StringBuffer(toXml(params))));
        // return_code reports whether the request itself was handled and result_code whether the
        // order was created; each failure has its own message field.
        if (!"SUCCESS".equals(result.get("return_code")))
            throw new WorkingException("微信下单失败：" + result.get("return_msg"));
        if (!"SUCCESS".equals(result.get("result_code")))
            throw new WorkingException("微信下单失败：" + result.get("err_code_des"));
        return result;
    }

    /** 微信支付的签名：非空参数（sign 除外）按名称排序连成 k=v&...&key=密钥，取 MD5 的大写 */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts by name whatever map is passed; e.g. {b=2, a=1, sign=x,
        // c=""} signs "a=1&b=2&key=<key>".
        new TreeMap<>(params).forEach((name, value) -> {
            if (!"sign".equals(name) && !Utils.isEmpty(value))
                text.append(name).append("=").append(value).append("&");
        });
        return MD5.get(text.append("key=").append(key).toString()).toUpperCase();
    }

    /**
     * Each value is wrapped in CDATA, so characters such as < or & in a value do not break the
     * XML.
     */
    public static String toXml(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<xml>");
        params.forEach((name, value) -> xml.append("<").append(name).append("><![CDATA[").append(value).append("]]></").append(name)
                .append(">"));
        return xml.append("</xml>").toString();
    }

    public static Map<String, String> parseXml(String xml) {
        // A null input gives an empty map; a repeated element name keeps its last value.
        Map<String, String> items = new TreeMap<>();
        if (xml != null) {
            Matcher matcher = ITEM.matcher(xml);
            while (matcher.find())
                items.put(matcher.group(1), matcher.group(2));
        }
        return items;
    }
}
