/*
 * Handles the browser's return after a mobile web payment; FrmAlipayWap points its return address
 * at this form. It takes the out_trade_no and trade_no parameters and asks the trade query API
 * about that trade. It then redirects to the TFrmActionResult form with msg and result, plus a url
 * parameter naming TFrmPayment. A successful query gives result true; a failed query or an SDK
 * exception gives result false.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.local.alipay.AlipayConfig;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmAlipayReturn extends AbstractForm {

    private static final Logger log = LoggerFactory.getLogger(FrmAlipayReturn.class);

    @Override
    public IPage execute() throws Exception {
        Map<String, String[]> params = getRequest().getParameterMap();
        Map<String, String> items = new HashMap<>();
        // Values of repeated parameters are joined with commas; only the two trade numbers are
        // used afterwards.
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
        AlipayClient client = new DefaultAlipayClient(AlipayConfig.SERVER_URL, AlipayConfig.APP_ID, AlipayConfig.APP_PRIVATE_KEY, "json", "UTF-8", AlipayConfig.ALIPAY_PUBLIC_KEY, "RSA2");
        AlipayTradeQueryModel model = new AlipayTradeQueryModel();
        model.setOutTradeNo(out_trade_no);
        model.setTradeNo(trade_no);

        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        request.setBizModel(model);
        // Built before the call so the catch block can add the failure parameters to the same
        // record and the final redirect can reuse it.
        UrlRecord url = new UrlRecord();
        url.setSite("TFrmActionResult");
        url.putParam("url", "TFrmPayment");
        try {
            AlipayTradeQueryResponse response = client.execute(request);
            log.info(response.getBody());    // 页面显示同步结果
            // Only the query call's success is checked; the trade status in the body is logged but
            // not compared.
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
            log.error("支付宝同步通知结果：error {}", e.getMessage(), e);
            url.putParam("msg", "支付失败，请联系客服核查");
            url.putParam("result", "false");
        }
        // Reached only after an AlipayApiException, with the failure parameters already set.
        return new RedirectPage(this, url.getUrl());
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
