/*
 * Serves a desktop page-pay flow and both of its callbacks. For browsers whose user agent does not
 * carry the WeChat marker past its first character, execute logs a new pay-log row under a fresh
 * order number. It then asks the SDK for an HTML form and writes that form straight to the
 * response. The callback addresses are the forms path plus whatever the request's notify_url and
 * return_url parameters hold. notify_url verifies and settles the asynchronous notification the
 * way FrmAlipayNotify does, and return_url queries the trade and redirects to a result form.
 * Methods that write the response themselves return null instead of a page.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.local.alipay.AlipayConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePagePayModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradePagePayResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.page.JspPage;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmAlipayPage extends AbstractForm {

    private static final Logger log = LoggerFactory.getLogger(FrmAlipayPage.class);

    @Override
    public IPage execute() throws Exception {
        JspPage page = new JspPage(this);
        String uuser_agent = getRequest().getHeader("user-agent");
        log.info(uuser_agent);
        // indexOf gives -1 when the marker is absent and 0 when the agent begins with it; both
        // lead into the payment branch, and only a match further in falls through to the bare
        // page.
        if (uuser_agent.toLowerCase().indexOf("micromessenger") <= 0) {
            String subject = getRequest().getParameter("subject");
            String total_fee = getRequest().getParameter("total_amount");
            String returnUrl = getRequest().getParameter("return_url");
            String notifyUrl = getRequest().getParameter("notify_url");
            // A fresh order number for each request, derived from the corp number; the same value
            // keys the pay-log row that the notification later updates through TradeNo_.
            String out_trade_no = AlipayConfig.getOrderNo(getCorpNo());    // 订单号
            // The corp number travels as the trade body, so the notification handler can store it
            // as CorpNo_.
            String body = getCorpNo();
            // Base for the callback addresses: the external address, a slash, the configured forms
            // path and a trailing slash, so appending a form name yields an address under the
            // forms path.
            String strResult = MyConfig.product().external() + "/" + Application.getBean(IAppConfig.class).getFormsPath() + "/";
            // 获得初始化的AlipayClient
            AlipayClient client = new DefaultAlipayClient(AlipayConfig.SERVER_URL, AlipayConfig.APP_ID,
                    AlipayConfig.APP_PRIVATE_KEY, "json", "UTF-8",
                    AlipayConfig.ALIPAY_PUBLIC_KEY, "RSA2");
            // 设置请求参数
            AlipayTradePagePayModel model = new AlipayTradePagePayModel();
            model.setOutTradeNo(out_trade_no);    // 订单号
            model.setSubject(subject);    // 商品的标题/交易标题/订单标题/订单关键字等
            model.setBody(body);        // 对一笔交易的具体描述信息。
            model.setTotalAmount(total_fee);
            model.setProductCode("FAST_INSTANT_TRADE_PAY");
            // 创建API对应的request
            AlipayTradePagePayRequest request = new AlipayTradePagePayRequest();
            request.setBizModel(model);
            request.setNotifyUrl(strResult + notifyUrl);    // 服务器异步通知页面路径
            request.setReturnUrl(strResult + returnUrl);    // 页面跳转同步通知页面路径
            // 新增支付日志
            DataRow headIn = new DataRow();
            headIn.setValue("TradeNo_", out_trade_no);
            headIn.setValue("Fee_", total_fee);
            headIn.setValue("Body_", subject);
            // Platform_ 2 is also what FrmAlipayWap writes for its pay-log rows.
            headIn.setValue("Platform_", 2);
            headIn.setValue("OpenId_", getClient().getId());
            // The pay log is written before the form is produced so the later notification has a
            // row to modify; if the append fails, the user sees the service message and no form is
            // sent.
            ServiceSign svr = AdminServices.TAppPayLog.append.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            try {
                // 通过SDK提供的pageExecute方法生成form表单
                AlipayTradePagePayResponse response = client.pageExecute(request);
                String form = response.getBody();
                getResponse().setContentType("text/html;charset=UTF-8"); // 直接将完整的表单html输出到页面
                getResponse().getWriter().write(form);
                log.info(form);
                // The response is committed here. execute returns null whether or not this block
                // failed, so an SDK or IO error leaves only a log entry and an empty or partial
                // response.
                getResponse().getWriter().flush();
                getResponse().getWriter().close();
            } catch (AlipayApiException | IOException e) {    // 预防AlipayApiException抛出异常
                log.error("支付宝电脑支付：error {}", e.getMessage(), e);
            }
            return null;
        }
        // Reached only for user agents carrying the WeChat marker past position 0; the page gets
        // no message.
        return page;
    }

    // 异步通知回调
    public IPage notify_url() throws AlipayApiException, IOException, WorkingException {
        // Same flattening as in FrmAlipayNotify: repeated values are joined with commas before the
        // signature check.
        Map<String, String[]> params = getRequest().getParameterMap();    // 转换成Map
        Map<String, String> items = new HashMap<>();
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
            log.info("支付宝支付回调验证签名失败 failed");
            // A bad signature is answered with "fail" and changes nothing.
            getResponse().getWriter().write("fail");
            return null;
        }
        log.info("支付宝支付回调验证签名成功 success");
        String trade_status = items.get("trade_status");    // 交易状态
        if (!"TRADE_FINISHED".equals(trade_status) && !"TRADE_SUCCESS".equals(trade_status)) {
            log.info("fail trade_status ：{} ", trade_status);
            // Statuses other than TRADE_FINISHED or TRADE_SUCCESS are acknowledged with "success"
            // without any updates.
            getResponse().getWriter().write("success");
            return null;
        }
        String out_trade_no = items.get("out_trade_no");    // 支付流水号
        String trade_no = items.get("trade_no");    // 支付宝交易号
        String seller_email = items.get("seller_email");    // 商户支付宝账号
        String body = items.get("body");    // 备注
        String total_amount = items.get("total_amount");    // 交易金额

        DataRow headIn1 = new DataRow();
        headIn1.setValue("TradeNo_", out_trade_no);
        headIn1.setValue("TransactionId_", trade_no);
        headIn1.setValue("Attach_", body);
        headIn1.setValue("MchId_", seller_email);
        headIn1.setValue("Status_", 1);
        // Sends the order number with Status_ 1, the Alipay trade number, the body and the seller
        // account to the pay-log modify service. A failure throws WorkingException, so the payment
        // record is not appended and no acknowledgement is written.
        ServiceSign svr1 = AdminServices.TAppPayLog.modify.callRemote(new CenterToken(this), headIn1);
        if (svr1.isFail()) {
            log.info(svr1.dataOut().message());
            throw new WorkingException(svr1.dataOut().message());
        }

        // The user code comes from the modify call's output rather than the notification, which
        // carries no such field here.
        String userCode = svr1.dataOut().head().getString("UserCode_");

        DataRow headIn2 = new DataRow();
        headIn2.setValue("CorpNo_", body);
        headIn2.setValue("UserCode_", userCode);
        headIn2.setValue("PayProject_", 0);
        headIn2.setValue("PayMoney_", total_amount);
        headIn2.setValue("TradeNo_", out_trade_no);
        // PayType_ 2 here against 1 in FrmAlipayNotify; the other fields are filled the same way.
        headIn2.setValue("PayType_", 2);
        headIn2.setValue("Remark_", "地藤App");
        ServiceSign svr2 = AdminServices.TAppPay.append.callRemote(new CenterToken(this), headIn2);
        if (svr2.isFail()) {
            log.info(svr2.dataOut().message());
            throw new WorkingException(svr2.dataOut().message());
        }
        // Written only after both remote calls have succeeded.
        getResponse().getWriter().write("success");
        return null;
    }

    // 页面回调通知结果
    public IPage return_url() {
        // The outcome shown to the user comes from a trade query built from the order and Alipay
        // trade numbers on the redirect, not from the other redirect parameters.
        Map<String, String[]> params = getRequest().getParameterMap();
        Map<String, String> items = new HashMap<>();
        for (String key : params.keySet()) {
            String[] values = params.get(key);
            String valueStr = "";
            for (int i = 0; i < values.length; i++) {
                valueStr = (i == values.length - 1) ? valueStr + values[i]
                        : valueStr + values[i] + ",";
            }
            items.put(key, valueStr);
        }
        String out_trade_no = items.get("out_trade_no");
        String trade_no = items.get("trade_no");
        // 获得初始化的AlipayClient
        AlipayClient client = new DefaultAlipayClient(AlipayConfig.SERVER_URL,
                AlipayConfig.APP_ID, AlipayConfig.APP_PRIVATE_KEY, "json", "UTF-8",
                AlipayConfig.ALIPAY_PUBLIC_KEY, "RSA2");
        AlipayTradeQueryModel model = new AlipayTradeQueryModel();
        model.setOutTradeNo(out_trade_no);
        model.setTradeNo(trade_no);

        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        request.setBizModel(model);
        try {
            AlipayTradeQueryResponse response = client.execute(request);
            log.info(response.getBody());    // 页面显示同步结果
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmActionResult");
            url.putParam("url", "TFrmPayment");
            // Only the query call's own success is checked; the trade status in the response body
            // is logged above but never compared.
            if (response.isSuccess()) {
                url.putParam("msg", "支付成功");
                url.putParam("result", "true");
                return new RedirectPage(this, url.getUrl());
            } else {
                url.putParam("msg", "支付失败，请联系客服核查");
                url.putParam("result", "false");
                return new RedirectPage(this, url.getUrl());
            }
        } catch (AlipayApiException e) {
            log.error("支付宝电脑支付：error {}", e.getMessage(), e);
        }
        // Reached only when the query throws; the user is sent to the same failure result as for a
        // failed query.
        UrlRecord url = new UrlRecord();
        url.setSite("TFrmActionResult");
        url.putParam("url", "TFrmPayment");
        url.putParam("msg", "支付失败，请联系客服核查");
        url.putParam("result", "false");
        return new RedirectPage(this, url.getUrl());
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
