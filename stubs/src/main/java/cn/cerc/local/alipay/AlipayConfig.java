// Replacement of the cn.cerc web framework's class of the same name: the Alipay merchant settings
// (alipay.* in application.properties) and the order numbers of the Alipay payments.
package cn.cerc.local.alipay;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import outside.alipay.AlipayGatewayServer;

public class AlipayConfig {
    private static final ServerConfig config = ServerConfig.getInstance();
    /** 支付宝网关的网址；设置为 local 时为本机的替身 outside.alipay.AlipayGatewayServer */
    public static final String SERVER_URL = "local".equals(config.getProperty("alipay.gateway")) ? AlipayGatewayServer.url()
            : config.getProperty("alipay.gateway");
    public static final String APP_ID = config.getProperty("alipay.app_id");
    /** 本应用的私钥（PKCS8，Base64），用于请求签名 */
    public static final String APP_PRIVATE_KEY = config.getProperty("alipay.app_private_key");
    /** 支付宝的公钥（X.509，Base64），用于验证其应答与通知的签名 */
    public static final String ALIPAY_PUBLIC_KEY = config.getProperty("alipay.public_key");
    public static final String SELLER_ID = config.getProperty("alipay.seller_id");

    /** 帐套 corpNo 的新订单号：帐套代码、时间与 4 位随机数 */
    public static String getOrderNo(String corpNo) {
        return corpNo + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + Utils.getNumRandom(4);
    }
}
