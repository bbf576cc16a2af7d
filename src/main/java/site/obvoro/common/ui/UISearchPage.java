/*
 * Search result page that adds an optional phone card view over the same data style.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.phone.UIPhoneView;

/**
 * 查询结果页：电脑端以表格显示，手机端另以卡片（UIPhoneView）显示同一数据
 */
public class UISearchPage extends UICustomPage {

    public UISearchPage(IForm form) {
        super(form);
    }

    /** 手机端内容区中显示 dataStyle 的卡片视图；电脑端不显示 */
    public UIPhoneView createPhoneView(UIDataStyle dataStyle) {
        boolean phone = getForm().getClient() != null && getForm().getClient().isPhone();
        // On a desktop the view has no owner, so it is returned for configuration but is never
        // rendered on the page.
        return new UIPhoneView(phone ? getContent() : null).setDataStyle(dataStyle);
    }
}
