/*
 * A text box created without an owner and placed later with setOwner; setValue and setId are
 * overridden only to return this type so calls can be chained.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.vcl.ext.UITextBox;

/**
 * 文字输入框，由 setOwner 放入所在位置
 */
public class UIInputText extends UITextBox {

    public UIInputText() {
        super(null);
    }

    @Override
    public UIInputText setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public UIInputText setId(String id) {
        super.setId(id);
        return this;
    }
}
