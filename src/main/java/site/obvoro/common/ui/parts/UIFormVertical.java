/*
 * An edit form with class vertical whose buttons all submit through the opera parameter, and whose
 * readAll reads the request and then returns that parameter.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIText;

/**
 * 纵向排列的编辑表单，css 类为 vertical；readAll 读入请求的值，返回提交的操作 opera
 */
public class UIFormVertical extends UIAbstractForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("vertical");
    }

    /** 分组标题：其后的栏位属于此组 */
    public UIText addGroup(String caption) {
        // The caption is escaped inside a div of class group, written as raw text among the
        // fields.
        return new UIText(this).setText(String.format("<div class=\"group\">%s</div>", escape(caption)));
    }

    /** 按钮区中以 opera 提交 data 的按钮 */
    public ButtonField getButton(String caption, String data) {
        // Putting every button on field opera lets readFields tell them apart by value and mark
        // the form as submitted.
        return new ButtonField(getButtons(), caption, "opera", data);
    }

    /** 手机上以页签方式显示各分组 */
    public UIFormVertical setOpenTabModel(boolean openTabModel) {
        setProperty("data-tab", openTabModel);
        return this;
    }

    /** 以请求参数填入当前记录；返回提交的操作（参数 opera），未提交时为 null */
    public String readAll() {
        readFields();
        // Null when there is no request or no opera parameter was sent.
        return getRequest() == null ? null : getRequest().getParameter("opera");
    }
}
