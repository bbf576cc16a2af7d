package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;

import site.obvoro.common.ui.UICustomPage;

/**
 * 对话框页面：执行操作的功能以它显示消息，成功时多转向其它页面
 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
