/*
 * Receives WeChat payment notifications and records a completed recharge. Each notify method
 * checks the signature using a merchant key from ServerConfig and requires result_code SUCCESS. It
 * then sets the TAppPayLog row for out_trade_no to paid, reads UserCode_ back from that update,
 * and appends a TAppPay recharge row. SUCCESS goes back to WeChat only after both writes succeed.
 * The three methods differ only in the key property and the Remark_ text, and execute returns a
 * JspPage with nothing set on it.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.Permission;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.pay.ResponseHandler;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.page.JspPage;

/**
 * 充值回调
 */
@Permission("guest")
@Component
@Scope("prototype")
public class TFrmRechargeNotify extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmRechargeNotify.class);

    @Override
    public IPage execute() throws Exception {
        JspPage page = new JspPage(this);

        return page;
    }

    // 微信公众号订单回调
    public IPage notifyWechatpay() throws WorkingException {
        // The returned JsonPage carries no data, and the acknowledgement is the XML passed to
        // sendToWeChat.
        JsonPage page = new JsonPage();
        var response = new ResponseHandler(this.getRequest(), this.getResponse());
        // The official-account flow uses wx.partner_key, while the App and Native notifications
        // use wx.Open_MchKey.
        response.setKey(ServerConfig.getInstance().getProperty("wx.partner_key"));

        // A failed signature check or a result_code other than SUCCESS, including a missing one,
        // gets a FAIL reply and returns before any table is touched.
        if (!response.isWeChatSign()) {
            log.info("微信公众号支付回调验证签名失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        Map<String, String> items = response.getItems();
        String result_code = items.get("result_code");
        if (!"SUCCESS".equals(result_code)) {
            log.info("微信公众号支付失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        String mchId = items.get("mch_id");
        String out_trade_no = items.get("out_trade_no");
        String transaction_id = items.get("transaction_id");
        String attach = items.get("attach");
        // WeChat reports total_fee in fen, and dividing by 100 gives yuan, so 150 becomes 1.5.
        // Division by 100 always terminates, so BigDecimal does not throw here. A missing
        // total_fee throws NullPointerException and a non-numeric one throws
        // NumberFormatException, outside the WorkingException path.
        Double total_fee = new BigDecimal(items.get("total_fee")).divide(new BigDecimal(100)).doubleValue();

        // 第2步，根据预生成订单输出的微信订单流水号，更新第三方支付流水表 TAppPayLog，status_为1表示支付成功
        var headIn = new DataRow();
        headIn.setValue("TradeNo_", out_trade_no);
        headIn.setValue("TransactionId_", transaction_id);
        headIn.setValue("Attach_", attach);
        headIn.setValue("MchId_", mchId);
        headIn.setValue("Status_", 1);
        // This matches the row FrmWeChatPay appended under the same TradeNo_ and stores WeChat's
        // transaction id. On failure it throws WorkingException, so no SUCCESS reply is sent.
        var svr = AdminServices.TAppPayLog.modify.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            log.info(svr.dataOut().message());
            throw new WorkingException(svr.dataOut().message());
        }

        // 从TAppPayLog中获取用户代码
        var userCode = svr.dataOut().head().getString("UserCode_");

        // 第3步，写入藤币表 TAppPay，payType_为2表示微信支付
        var headIn1 = new DataRow();
        // attach is stored twice, as Attach_ on the log row and as CorpNo_ here.
        headIn1.setValue("CorpNo_", attach); // attach 传的是corpNo
        headIn1.setValue("UserCode_", userCode);
        headIn1.setValue("PayProject_", 0);// 充值
        // PayMoney_ takes the amount WeChat reports, not the Fee_ stored when the order was
        // created.
        headIn1.setValue("PayMoney_", total_fee);
        headIn1.setValue("TradeNo_", out_trade_no);
        headIn1.setValue("PayType_", 2);// 支付类型 2:微信
        headIn1.setValue("Remark_", "微信公众号");

        // This append must follow the log update because it needs UserCode_ from that call's
        // output. If it fails, the exception is thrown after the log row is already at status 1.
        var svr2 = AdminServices.TAppPay.append.callRemote(new CenterToken(this), headIn1);
        if (svr2.isFail()) {
            log.info(svr2.dataOut().message());
            throw new WorkingException(svr2.dataOut().message());
        }

        log.info("微信公众号支付成功");
        // This point is reached only when both service calls succeeded.
        response.sendToWeChat("<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>");
        return page;
    }

    // 由APP提供的微信App支付回调
    public IPage notifyWechatpayApp() throws WorkingException {
        // Follows the same steps as notifyWechatpay, but checks the signature with wx.Open_MchKey
        // and records the remark 地藤App.
        JsonPage page = new JsonPage();

        var response = new ResponseHandler(this.getRequest(), this.getResponse());
        response.setKey(ServerConfig.getInstance().getProperty("wx.Open_MchKey"));

        if (!response.isWeChatSign()) {
            log.info("APP支付回调验证签名失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        Map<String, String> items = response.getItems();

        String trade_state = items.get("result_code");
        // A missing or non-SUCCESS result_code gets FAIL, just as in notifyWechatpay.
        if (!"SUCCESS".equals(trade_state)) {
            log.info("APP支付失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        String out_trade_no = items.get("out_trade_no");
        String transaction_id = items.get("transaction_id");
        // The same fen-to-yuan conversion applies, so 2000 becomes 20.0.
        Double total_fee = new BigDecimal(items.get("total_fee")).divide(new BigDecimal(100)).doubleValue();
        String attach = items.get("attach");
        String mchId = items.get("mch_id");

        // 第2步，根据预生成订单输出的微信订单流水号，更新第三方支付流水表 TAppPayLog，status_为1表示支付成功
        var headIn = new DataRow();
        headIn.setValue("TradeNo_", out_trade_no);
        headIn.setValue("TransactionId_", transaction_id);
        headIn.setValue("Attach_", attach);
        headIn.setValue("MchId_", mchId);
        headIn.setValue("Status_", 1);
        var svr = AdminServices.TAppPayLog.modify.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            log.info(svr.dataOut().message());
            throw new WorkingException(svr.dataOut().message());
        }

        // 从TAppPayLog中获取用户代码
        var userCode = svr.dataOut().head().getString("UserCode_");

        // 第3步，写入藤币表 TAppPay，payType_为2表示微信支付
        var headIn1 = new DataRow();
        headIn1.setValue("CorpNo_", attach); // attach 传的是corpNo
        headIn1.setValue("UserCode_", userCode);
        headIn1.setValue("PayProject_", 0);// 充值
        headIn1.setValue("PayMoney_", total_fee);
        headIn1.setValue("TradeNo_", out_trade_no);
        headIn1.setValue("PayType_", 2);// 支付类型 2:微信
        headIn1.setValue("Remark_", "地藤App");

        // Runs only after the log update succeeded and supplied UserCode_.
        var svr2 = AdminServices.TAppPay.append.callRemote(new CenterToken(this), headIn1);
        if (svr2.isFail()) {
            log.info(svr2.dataOut().message());
            throw new WorkingException(svr2.dataOut().message());
        }

        log.info("App支付成功");
        response.sendToWeChat("<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>");
        return page;
    }

    // 微信扫码支付回调
    public IPage notifyWechatpayNative() throws WorkingException {
        // Follows the same steps again with wx.Open_MchKey, and records the remark 微信扫码支付.
        JsonPage page = new JsonPage();

        var response = new ResponseHandler(this.getRequest(), this.getResponse());
        response.setKey(ServerConfig.getInstance().getProperty("wx.Open_MchKey"));

        if (!response.isWeChatSign()) {
            log.info("Native支付回调验证签名失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        Map<String, String> items = response.getItems();

        String trade_state = items.get("result_code");
        if (!"SUCCESS".equals(trade_state)) {
            log.info("Native支付失败");
            response.sendToWeChat("<xml><return_code><![CDATA[FAIL]]></return_code></xml>");
            return page;
        }

        String out_trade_no = items.get("out_trade_no");
        String transaction_id = items.get("transaction_id");
        // The same fen-to-yuan conversion applies, so 99 becomes 0.99.
        Double total_fee = new BigDecimal(items.get("total_fee")).divide(new BigDecimal(100)).doubleValue();
        String attach = items.get("attach");
        String mchId = items.get("mch_id");

        // 第2步，根据预生成订单输出的微信订单流水号，更新第三方支付流水表 TAppPayLog，status_为1表示支付成功
        var headIn = new DataRow();
        headIn.setValue("TradeNo_", out_trade_no);
        headIn.setValue("TransactionId_", transaction_id);
        headIn.setValue("Attach_", attach);
        headIn.setValue("MchId_", mchId);
        headIn.setValue("Status_", 1);
        var svr = AdminServices.TAppPayLog.modify.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            log.info(svr.dataOut().message());
            throw new WorkingException(svr.dataOut().message());
        }

        // 从TAppPayLog中获取用户代码
        var userCode = svr.dataOut().head().getString("UserCode_");

        // 第3步，写入藤币表 TAppPay，payType_为2表示微信支付
        var headIn1 = new DataRow();
        headIn1.setValue("CorpNo_", attach); // attach 传的是corpNo
        headIn1.setValue("UserCode_", userCode);
        headIn1.setValue("PayProject_", 0);// 充值
        headIn1.setValue("PayMoney_", total_fee);
        headIn1.setValue("TradeNo_", out_trade_no);
        headIn1.setValue("PayType_", 2);// 支付类型 2:微信
        headIn1.setValue("Remark_", "微信扫码支付");

        // A failure here throws after the log row was already set to status 1, and WeChat gets no
        // SUCCESS.
        var svr2 = AdminServices.TAppPay.append.callRemote(new CenterToken(this), headIn1);
        if (svr2.isFail()) {
            log.info(svr2.dataOut().message());
            throw new WorkingException(svr2.dataOut().message());
        }

        log.info("Native支付成功");
        response.sendToWeChat("<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>");
        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
