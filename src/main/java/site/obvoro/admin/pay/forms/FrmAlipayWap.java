/*
 * Starts a mobile web payment for the amount in the total_amount request parameter. execute
 * rejects a missing, empty or non-positive amount with a page message, then records a pay-log row
 * keyed by a new order number. Only if that succeeds does it hand off to alipayRequest, which
 * builds a QUICK_WAP_PAY request and writes the resulting HTML form directly to the response. The
 * notification and the browser return are sent to the FrmAlipayNotify and FrmAlipayReturn forms
 * named by NOTIFY_URL and RETURN_URL.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.local.alipay.AlipayConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradeWapPayModel;
import com.alipay.api.request.AlipayTradeWapPayRequest;
import com.alipay.api.response.AlipayTradeWapPayResponse;

import java.io.IOException;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.ui.page.JspPage;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmAlipayWap extends AbstractForm {

    private static final Logger log = LoggerFactory.getLogger(FrmAlipayWap.class);
    /**
     * These are form names, not full addresses; alipayRequest prefixes them with the external
     * address and the forms path.
     */
    private static final String NOTIFY_URL = "FrmAlipayNotify";
    private static final String RETURN_URL = "FrmAlipayReturn";
    /**
     * Sent as the trade subject and also stored as Body_ in the pay log.
     */
    public static final String SUBJECT_NAME = "地藤服务费用";

    @Override
    public IPage execute() throws Exception {
        JspPage page = new JspPage(this);
        String total_amount = getRequest().getParameter("total_amount");
        if (total_amount == null || "".contentEquals(total_amount)) {
            page.setMessage("金额不允许为空");
            return page;
        }

        // A non-numeric amount makes the BigDecimal constructor throw NumberFormatException out of
        // execute. The check below uses the double value, so "0" and "-1" are rejected while
        // "0.01" passes.
        BigDecimal ta = new BigDecimal(total_amount);
        if (ta.doubleValue() <= 0) {
            page.setMessage("金额不允许小于0");
            return page;
        }
        String out_trade_no = AlipayConfig.getOrderNo(this.getCorpNo());    // 订单号
        log.info(out_trade_no);
        // 新增支付日志
        DataRow headIn = new DataRow();
        headIn.setValue("TradeNo_", out_trade_no);
        headIn.setValue("Fee_", total_amount);
        headIn.setValue("Body_", SUBJECT_NAME);
        headIn.setValue("Platform_", 2);
        headIn.setValue("OpenId_", getClient().getId());
        // The log row must exist before the payment form is sent, since FrmAlipayNotify later
        // modifies it by TradeNo_; on failure the form is never produced.
        ServiceSign svr = AdminServices.TAppPayLog.append.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }
        this.alipayRequest(total_amount, out_trade_no);
        // null because alipayRequest has already written and closed the response, or has only
        // logged an error.
        return null;
    }

    // 支付宝支付请求
    private void alipayRequest(String total_amount, String out_trade_no) {
        // The corp number goes out as the trade body, which FrmAlipayNotify stores as CorpNo_.
        String body = this.getCorpNo();
        String timeout_express = "2m";
        String product_code = "QUICK_WAP_PAY";
        // 获取配置的域名
        String strResult = MyConfig.product().external() + "/" + Application.getBean(IAppConfig.class).getFormsPath() + "/";
        // 获得初始化的AlipayClient
        AlipayClient client = new DefaultAlipayClient(AlipayConfig.SERVER_URL, AlipayConfig.APP_ID,
                AlipayConfig.APP_PRIVATE_KEY, "json", "UTF-8",
                AlipayConfig.ALIPAY_PUBLIC_KEY, "RSA2");
        AlipayTradeWapPayModel model = new AlipayTradeWapPayModel();
        model.setOutTradeNo(out_trade_no);
        model.setSubject(SUBJECT_NAME);
        model.setBody(body);
        model.setTotalAmount(total_amount);
        model.setTimeoutExpress(timeout_express);
        model.setProductCode(product_code);
        model.setSellerId(AlipayConfig.SELLER_ID);
        // 创建API对应的request
        AlipayTradeWapPayRequest request = new AlipayTradeWapPayRequest();
        request.setBizModel(model);
        request.setNotifyUrl(strResult + NOTIFY_URL);    // 异步通知地址
        // Together with the notify address this routes the asynchronous notification to
        // FrmAlipayNotify and the browser back to FrmAlipayReturn.
        request.setReturnUrl(strResult + RETURN_URL);

        try {
            // 通过SDK提供的pageExecute方法生成form表单
            AlipayTradeWapPayResponse response = client.pageExecute(request);
            String form = response.getBody();
            getResponse().setContentType("text/html;charset=UTF-8");    // 直接将完整的表单html输出到页面
            getResponse().getWriter().write(form);
            log.info(form);
            getResponse().getWriter().flush();
            getResponse().getWriter().close();
        } catch (AlipayApiException e) {    // 预防AlipayApiException抛出异常
            // Both exception types are only logged, so execute still returns null and the user
            // gets whatever was written before the failure.
            log.error("支付宝手机网页支付：error {}", e.getMessage(), e);
        } catch (IOException e) {
            log.error("支付宝手机网页支付：error {}", e.getMessage(), e);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
