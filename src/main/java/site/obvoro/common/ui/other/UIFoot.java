package site.obvoro.common.ui.other;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIUrl;

import java.time.Year;

/**
 * 免登录页面的页脚：客服中心链接与版权
 */
public class UIFoot extends UIComponent {

    public UIFoot(IForm form, UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        setCssClass("foot");
        new UIUrl(this).setHref("TFrmContact").setText("客服中心");
        // The year is read from the system clock in the default time zone when the footer is
        // constructed.
        new UIDiv(this).setText(String.format("Copyright © %d", Year.now().getValue()));
    }
}
