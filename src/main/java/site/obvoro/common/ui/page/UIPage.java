/*
 * An AbstractPage subclass that only passes the form to its parent constructor.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * 本产品页面的基类：插件以此类型取得所在页面
 */
public class UIPage extends AbstractPage {

    public UIPage(IForm form) {
        super(form);
    }
}
