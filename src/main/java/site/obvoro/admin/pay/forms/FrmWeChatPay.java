/*
 * Starts a WeChat payment for the requested amount and returns the outcome as JSON. It makes an
 * order number and picks a WeChat flow from the client device: JSAPI for weixin, APP for android
 * and iphone, and Native for pc. It asks that flow for prepay data. Only after that does it append
 * a TAppPayLog row under the same order number, which is the row the payment callback later
 * updates by TradeNo_. Any other device gets an error reply and no log row is written.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.Permission;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.pay.WeChatPayAPP;
import site.obvoro.admin.pay.WeChatPayJSAPI;
import site.obvoro.admin.pay.WeChatPayNative;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmWeChatPay extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmWeChatPay.class);

    @Override
    public IPage execute() throws Exception {
        JsonPage page = new JsonPage(this);
        Map<String, Object> map = new HashMap<>();

        // amount and notifyUrl are read as raw strings and passed on unchanged. amount feeds both
        // the payment request and Fee_.
        String amount = this.getRequest().getParameter("amount");
        String notifyUrl = this.getRequest().getParameter("notifyUrl");

        // The order number is the millisecond clock as decimal text, followed by the result of
        // Utils.random(1000). The same string goes to WeChat as the order number and into
        // TradeNo_.
        var ordNo = String.valueOf(System.currentTimeMillis()) + Utils.random(1000);
        // The client id is stored as OpenId_, and for the weixin device it is also sent as the
        // payer openid.
        var openId = this.getClient().getId();

        // 第1步，预生成订单，存入第三方支付流水表 TAppPayLog

        var headIn = new DataRow();
        headIn.setValue("TradeNo_", ordNo);
        headIn.setValue("Fee_", amount);
        headIn.setValue("Body_", "地藤服务费用");
        headIn.setValue("OpenId_", openId);

        // Platform_ is 0 only for the weixin device. The android, iphone and pc branches all
        // record 1.
        if ("weixin".equals(this.getClient().getDevice())) {
            headIn.setValue("Platform_", 0);

            // 微信小程序、微信公众号支付申请
            var pay = new WeChatPayJSAPI(this, ServerConfig.getInstance());
            pay.setAmount(amount); // 传入金额
            pay.setOrderNo(ordNo);
            pay.setNotifyUrl(notifyUrl);
            pay.setOpenid(openId);

            // The JSAPI flow returns one string, while the APP and Native flows return a map.
            // Either way it goes under prepaid, and the result value tells the caller which flow
            // and shape it received.
            String prepaid = pay.requestPay("地藤服务费用");

            map.put("result", "success");
            map.put("prepaid", prepaid);
            log.info(prepaid);
        } else if ("android".equals(this.getClient().getDevice())) {
            // 安卓端微信支付申请
            headIn.setValue("Platform_", 1);

            var pay = new WeChatPayAPP(this, ServerConfig.getInstance());
            pay.setAmount(amount); // 传入金额
            pay.setOrderNo(ordNo);
            // The suffix App is appended to the caller's callback URL, matching the method name
            // notifyWechatpayApp. The JSAPI branch uses the URL unchanged.
            pay.setNotifyUrl(notifyUrl + "App"); // 支付成功回调地址

            Map<String, String> prepaid = pay.requestPay("地藤服务费用");

            map.put("result", "successAndroid");
            map.put("prepaid", prepaid);

            log.info("{}", prepaid);
        } else if ("iphone".equals(this.getClient().getDevice())) {
            // iOS端微信支付申请
            headIn.setValue("Platform_", 1);

            var pay = new WeChatPayAPP(this, ServerConfig.getInstance());
            pay.setAmount(amount); // 传入金额
            pay.setOrderNo(ordNo);
            pay.setNotifyUrl(notifyUrl + "App"); // 支付成功回调地址

            Map<String, String> prepaid = pay.requestPay("地藤服务费用");

            map.put("result", "successIPhone");
            map.put("prepaid", prepaid);

            log.info("{}", prepaid);
        } else if ("pc".equals(this.getClient().getDevice())) {
            // 微信扫码付款申请
            headIn.setValue("Platform_", 1);
            var pay = new WeChatPayNative(this, ServerConfig.getInstance());
            pay.setAmount(amount);// 传入金额
            pay.setOrderNo(ordNo);
            // The suffix Native likewise matches notifyWechatpayNative.
            pay.setNotifyUrl(notifyUrl + "Native");// 支付成功回调地址

            Map<String, String> prepaid = pay.requestPay("地藤服务费用");

            map.put("result", "successNative");
            map.put("prepaid", prepaid);

            log.info("{}", prepaid);

        } else {
            // This branch returns before the log append, so no TAppPayLog row exists for its order
            // number.
            map.put("result", "error");
            map.put("msg", "微信支付功能仅支持使用【微信App】或【地藤App】");
            page.setData(map);
            return page;
        }

        // 写入流水
        var svr = AdminServices.TAppPayLog.append.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            map.put("result", "error");
            map.put("msg", svr.dataOut().message());
            page.setData(map);
            return page;
        }

        page.setData(map);

        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
