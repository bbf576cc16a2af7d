/*
 * A UICustomPage subclass that can add an empty advertisement placeholder div to its content area.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.vcl.UIDiv;

import site.obvoro.common.ui.UICustomPage;

/**
 * 对话框页面：执行操作的功能以它显示消息，成功时多转向其它页面
 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }

    /** 广告位：广告由外部的广告服务提供，此处只留出其位置（div.advertisement） */
    public void installAdvertisement() {
        // Each call adds another placeholder div.
        new UIDiv(getContent()).setCssClass("advertisement");
    }
}
