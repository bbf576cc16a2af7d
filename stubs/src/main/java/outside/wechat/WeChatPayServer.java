// Stand-in for WeChat Pay's merchant server (api.mch.weixin.qq.com), which cannot be reached here: it takes
// the unified orders (/pay/unifiedorder) and gives each a prepay id (and a QR code link for NATIVE), and no
// order is ever paid, so nobody calls the program's payment notification.
package outside.wechat;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeChatPayServer {
    private static final Pattern ITEM = Pattern.compile("<(?!xml>)(\\w+)>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</\\1>", Pattern.DOTALL);
    private static final String[] REQUIRED = { "appid", "mch_id", "nonce_str", "sign", "body", "out_trade_no", "total_fee",
            "notify_url", "trade_type" };
    /** 已下单的商户订单号（均未支付） */
    private static final Set<String> orders = ConcurrentHashMap.newKeySet();

    /** 以 xml 为内容 POST url，返回其应答（XML） */
    public static String post(String url, String xml) {
        if (!"/pay/unifiedorder".equals(URI.create(url).getPath()))
            return answer("FAIL", "invalid url", null);
        Map<String, String> items = new TreeMap<>();
        Matcher matcher = ITEM.matcher(xml);
        while (matcher.find())
            items.put(matcher.group(1), matcher.group(2));
        // Only the presence of sign is checked, where WeChat Pay verifies it against the merchant
        // key; any secret passes here.
        for (String name : REQUIRED) {
            if (items.getOrDefault(name, "").isEmpty())
                return answer("FAIL", "缺少参数" + name, null);
        }
        if ("JSAPI".equals(items.get("trade_type")) && items.getOrDefault("openid", "").isEmpty())
            return answer("FAIL", "JSAPI支付必须传openid", null);
        if (!items.get("total_fee").matches("[1-9]\\d*"))
            return answer("FAIL", "total_fee 无效", null);
        Map<String, String> result = new TreeMap<>();
        if (!orders.add(items.get("mch_id") + ":" + items.get("out_trade_no"))) {
            result.put("result_code", "FAIL");
            result.put("err_code", "INVALID_REQUEST");
            result.put("err_code_des", "商户订单号重复");
            return answer("SUCCESS", "OK", result);
        }
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        // WeChat Pay also returns its own nonce_str and sign in this answer; this stub sends
        // neither, so the reply cannot be verified.
        result.put("result_code", "SUCCESS");
        result.put("appid", items.get("appid"));
        result.put("mch_id", items.get("mch_id"));
        result.put("trade_type", items.get("trade_type"));
        result.put("prepay_id", prepayId);
        if ("NATIVE".equals(items.get("trade_type")))
            result.put("code_url", "weixin://wxpay/bizpayurl?pr=" + prepayId.substring(2, 12));
        return answer("SUCCESS", "OK", result);
    }

    private static String answer(String returnCode, String returnMsg, Map<String, String> items) {
        StringBuilder xml = new StringBuilder("<xml><return_code><![CDATA[").append(returnCode).append("]]></return_code><return_msg><![CDATA[")
                .append(returnMsg).append("]]></return_msg>");
        if (items != null)
            items.forEach((name, value) -> xml.append("<").append(name).append("><![CDATA[").append(value).append("]]></").append(name)
                    .append(">"));
        return xml.append("</xml>").toString();
    }
}
