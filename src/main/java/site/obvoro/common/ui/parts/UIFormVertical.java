package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 纵向排列的编辑表单，css 类为 vertical；readAll 读入请求的值，返回提交的操作 opera
 */
public class UIFormVertical extends UIAbstractForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("vertical");
    }

    /** 以请求参数填入当前记录；返回提交的操作（参数 opera），未提交时为 null */
    public String readAll() {
        readFields();
        return getRequest() == null ? null : getRequest().getParameter("opera");
    }
}
