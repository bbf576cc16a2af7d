// Replacement of the cn.cerc web framework's class of the same name: an <input> box, written without an end tag.
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {

    public UITextBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setProperty("type", "text");
    }

    public UITextBox setType(String type) {
        setProperty("type", type);
        return this;
    }

    public UITextBox setName(String name) {
        setProperty("name", name);
        return this;
    }

    public UITextBox setValue(String value) {
        setProperty("value", value);
        return this;
    }

    /** 输入框中的文字 */
    public UITextBox setText(String text) {
        return setValue(text);
    }

    public UITextBox setPlaceholder(String placeholder) {
        setProperty("placeholder", placeholder);
        return this;
    }

    /** 输入须符合的正则式 */
    public UITextBox setPattern(String pattern) {
        setProperty("pattern", pattern);
        return this;
    }

    public UITextBox setReadonly(boolean readonly) {
        setProperty("readonly", readonly);
        return this;
    }

    public UITextBox setRequired(boolean required) {
        setProperty("required", required);
        return this;
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // input is a void element: no end tag
    }
}
