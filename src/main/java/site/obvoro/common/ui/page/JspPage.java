/*
 * A page type that adds nothing to UICustomPage and only passes the form to it.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;

import site.obvoro.common.ui.UICustomPage;

/**
 * 旧式页面：与标准页面相同（页头、工具栏、内容与页尾）
 */
public class JspPage extends UICustomPage {

    public JspPage(IForm form) {
        super(form);
    }
}
