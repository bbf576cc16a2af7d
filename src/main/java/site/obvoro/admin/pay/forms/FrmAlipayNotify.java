/*
 * Handles the server-to-server payment notification for trades whose notify address names this
 * form, as FrmAlipayWap sets it. execute flattens the request parameters into a single-valued map
 * and verifies their RSA2 signature with the Alipay public key. For a finished or successful trade
 * it first marks the matching pay log as paid, then appends a payment record using the user code
 * that first call returns. The text written to the response is the acknowledgement: "fail" for a
 * bad signature, "success" otherwise. Nothing is written when a remote call fails and a
 * WorkingException is thrown.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.local.alipay.AlipayConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;

import com.alipay.api.internal.util.AlipaySignature;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.WorkingException;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested from the
 * container.
 */
@Permission("guest")
@Component
@Scope("prototype")
public class FrmAlipayNotify extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmAlipayNotify.class);

    @Override
    public IPage execute() throws Exception {
        Map<String, String[]> params = getRequest().getParameterMap();    // 转换成Map
        Map<String, String> items = new HashMap<>();
        // Repeated parameters are joined with commas, so ["a","b","c"] becomes "a,b,c"; a single
        // value is kept as is, and the signature check below runs over these joined strings.
        for (String key : params.keySet()) {
            String[] values = params.get(key);
            String value = "";
            for (int i = 0; i < values.length; i++) {
                value = (i == values.length - 1) ? value + values[i] : value + values[i] + ",";
            }
            items.put(key, value);
        }

        log.info("已接受支付宝支付的异步通知，返回的所有参数值");
        log.info("{}", items);
        boolean checkSign = AlipaySignature.rsaCheckV1(items, AlipayConfig.ALIPAY_PUBLIC_KEY, "UTF-8", "RSA2"); // 验证签名,
        // 使用支付宝公钥验签
        if (!checkSign) {
            // A failed check stops here before any remote service is called, so no pay log or
            // payment record changes.
            log.info("支付宝支付回调验证签名失败 failed");
            getResponse().getWriter().write("fail");
            return null;
        }
        log.info("支付宝支付回调验证签名成功 success");
        String trade_status = items.get("trade_status");    // 交易状态
        // Any other status, or a missing one, is still answered with "success" so the notification
        // counts as handled, without touching any records.
        if (!"TRADE_FINISHED".equals(trade_status) && !"TRADE_SUCCESS".equals(trade_status)) {
            log.info("fail trade_status ： {}", trade_status);
            getResponse().getWriter().write("success");
            return null;
        }
        String out_trade_no = items.get("out_trade_no");    // 订单支付流水号
        String trade_no = items.get("trade_no");    // 支付宝交易号
        String seller_email = items.get("seller_email");    // 商户支付宝账号
        String body = items.get("body");
        String total_amount = items.get("total_amount");    // 交易金额
        // 修改支付宝支付订单
        DataRow headIn1 = new DataRow();
        headIn1.setValue("TradeNo_", out_trade_no);
        headIn1.setValue("TransactionId_", trade_no);
        headIn1.setValue("Attach_", body);
        headIn1.setValue("MchId_", seller_email);
        headIn1.setValue("Status_", 1);
        // This call must succeed first, because its output head supplies the UserCode_ that the
        // payment record below needs.
        ServiceSign svr1 = AdminServices.TAppPayLog.modify.callRemote(new CenterToken(this), headIn1);
        if (svr1.isFail()) {
            log.warn(svr1.dataOut().message());
            throw new WorkingException(svr1.dataOut().message());
        }

        String userCode = svr1.dataOut().head().getString("UserCode_");
        // 新增支付记录
        DataRow headIn2 = new DataRow();
        // The notification's body parameter is stored as CorpNo_; the requests built in
        // FrmAlipayWap set the trade body to the corp number.
        headIn2.setValue("CorpNo_", body);
        headIn2.setValue("UserCode_", userCode);
        headIn2.setValue("PayProject_", 0);
        headIn2.setValue("PayMoney_", total_amount);
        headIn2.setValue("TradeNo_", out_trade_no);
        // This form appends with PayType_ 1, while FrmAlipayPage.notify_url uses 2 for otherwise
        // identical records.
        headIn2.setValue("PayType_", 1);
        headIn2.setValue("Remark_", "地藤App");
        ServiceSign svr2 = AdminServices.TAppPay.append.callRemote(new CenterToken(this), headIn2);
        if (svr2.isFail()) {
            log.info(svr2.dataOut().message());
            throw new WorkingException(svr2.dataOut().message());
        }
        getResponse().getWriter().write("success");
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
