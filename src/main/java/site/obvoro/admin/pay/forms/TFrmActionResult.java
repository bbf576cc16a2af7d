/*
 * Shows a payment result page with a success or failure image and a message, then sends the
 * browser to another address after three seconds. The target comes from the url parameter, is kept
 * only if isLocalUrl accepts it, and reaches the script through a hidden input with id url.
 */
package site.obvoro.admin.pay.forms;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIP;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.UICustomPage;

@Permission("guest")
@Component
@Scope("prototype")
public class TFrmActionResult extends AbstractForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // The script reads the target from the #url input rather than from text built into the
        // script, and it waits 3000 ms before navigating.
        jspPage.addScriptCode(html -> {
            html.println("hidePhoneToolBar();");
            html.println("setTimeout(function () {");
            html.println("window.location.href = $('#url').val();");
            html.println("}, 3000)");
        });

        jspPage.addCssFile("css/FrmPayRequest.css");
        UIDiv payBg = new UIDiv(jspPage.getContent());
        payBg.setCssClass("payBg");

        UIDiv payResult = new UIDiv(payBg);
        payResult.setCssClass("payResult");

        // 根据回调结果显示
        String message = this.getRequest().getParameter("msg");
        String url = this.getRequest().getParameter("url");
        // A rejected URL is replaced by null before it is put into the hidden input.
        if (url != null && !isLocalUrl(url)) {
            url = null;
        }

        String result = this.getRequest().getParameter("result");
        String imageSrc = null;
        // Only the exact string true selects the success image. A missing or any other result
        // shows the error image.
        if (!"true".equals(result)) {
            imageSrc = ImageConfig.Pay_Err();
        } else {
            imageSrc = ImageConfig.Pay_OK();
        }
        new UIImage(payResult).setSrc(imageSrc);

        new UIP(payResult).setText(message);
        UIInput input = new UIInput(payResult);
        input.setValue(url).setInputType("hidden");
        input.setId("url");

        return jspPage;

    }

    /**
     * Accepts a redirect target only when it points at this server. A space or any lower control
     * character, a backslash or DEL rejects it, and so does a leading //. If no colon appears
     * before the first /, ? or #, the target counts as relative and passes; for example
     * "/pay/ok?x=a:b" splits to an empty first part. Otherwise it must parse as a URI with scheme
     * http or https and a host equal, ignoring case, to the request's server name. "mailto:x"
     * fails on scheme, a null host fails the comparison, and a parse error returns false.
     */
    private boolean isLocalUrl(String url) {
        for (char ch : url.toCharArray()) {
            if (ch <= ' ' || ch == '\\' || ch == 0x7f) {
                return false;
            }
        }
        if (url.startsWith("//")) {
            return false;
        }
        if (!url.split("[/?#]", 2)[0].contains(":")) {
            return true;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && this.getRequest().getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
