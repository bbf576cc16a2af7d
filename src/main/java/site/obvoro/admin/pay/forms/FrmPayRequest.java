/*
 * Builds the recharge page for 藤币, with an amount field, a choice between WeChat and Alipay, and a
 * confirm button. execute assembles a UICustomPage tree in display order, and each element
 * attaches to the parent passed to its constructor. Styling and behaviour come from
 * FrmPayRequest.css and FrmPayRequest.js. The form sets no submit action, and the confirm button
 * runs finish() in the page script instead.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

@Permission("guest")
@Component
@Scope("prototype")
public class FrmPayRequest extends AbstractForm {

    @Override
    public IPage execute() {
        // The css and js files are added before any content is built, so they apply to the whole
        // page.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmPayRequest.css");
        jspPage.addScriptFile("js/FrmPayRequest.js");

        var toolbar = jspPage.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        // The help sheet on the toolbar gets one line, which matches the page title.
        help.addLine("藤币充值");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPayment", "缴费登记");
        header.setPageTitle("藤币充值");

        setName("藤币充值");
        // The form id "form" and the input id "price" give the page script fixed ids to look up.
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form");

        UIDiv cardType = new UIDiv(form);
        // This first card holds only the amount row. The payment options go in a second card with
        // id card_box.
        cardType.setCssClass("Card-type mb_10");

        // 充值金额
        UIDiv itemText = new UIDiv(cardType);
        itemText.setCssClass("item-text");
        // A number input named price is required twice, through setRequired and as a required
        // attribute set with setCssProperty. Autocomplete is off so the browser does not fill in
        // an earlier amount.
        UIInput price = new UIInput(itemText);
        price.setInputType("number");
        price.setCssClass("inputCancelDefault").setId("price");
        price.setName("price").setRequired(true);
        price.setPlaceholder("请输入充值金额");
        price.setCssProperty("autofocus", "autofocus").setCssProperty("required", "required")
                .setCssProperty("autocomplete", "off");
        new UISpan(itemText).setText("元").setCssClass("yuan");

        // 提示
        UIP notice = new UIP(form);
        notice.setCssClass("notice");
        new UISpan(notice).setText("注意：充值金额只允许为整数");

        // 标题
        new UIDiv(form).setText("请选择支付方式").setCssClass("title");

        // 支付方式 -- 微信支付，支付宝

        UIDiv payContent = new UIDiv(form);
        // 外侧板块
        payContent.setId("card_box").setCssClass("Card-type mt_10");
        {
            // 微信支付
            UIDiv weixin = new UIDiv(payContent);
            // WeChat is the only option rendered with the on class. The data-val values weixin and
            // alipay tell the two options apart in the page.
            weixin.setCssClass("item on").setCssProperty("data-val", "weixin");

            new UIImage(weixin).setSrc(ImageConfig.WeChatPay()).setCssClass("icon");
            new UISpan(weixin).setText("微信支付");
            UIInput wxInput = new UIInput(weixin);
            // Both options carry a hidden input named payTppe, with value 1 here and 2 for Alipay.
            wxInput.setName("payTppe").setInputType("hidden");
            wxInput.setValue("1").setCssClass("inputCancelDefault").setCssProperty("autocomplete", "off");
            new UIP(weixin);

        }

        {
            // 支付宝支付
            UIDiv zhifubao = new UIDiv(payContent);
            zhifubao.setCssClass("item").setCssProperty("data-val", "alipay");

            new UIImage(zhifubao).setSrc(ImageConfig.AliPay()).setCssClass("icon");
            new UISpan(zhifubao).setText("支付宝支付");
            UIInput zfbInput = new UIInput(zhifubao);
            zfbInput.setName("payTppe").setInputType("hidden");
            zfbInput.setValue("2").setCssClass("inputCancelDefault").setCssProperty("autocomplete", "off");
            new UIP(zhifubao);
        }

        UIDiv cardButton = new UIDiv(jspPage.getContent());
        cardButton.setCssClass("Card-button mt10");
        // Type button keeps the click from submitting the form natively, so confirmation goes
        // through finish().
        new UIButton(cardButton).setType("button").setOnclick("finish()").setText("确认").setCssClass("new-btn-login");

        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
