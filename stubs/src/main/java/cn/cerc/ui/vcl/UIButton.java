// Replacement of the cn.cerc web framework's class of the same name: a <button> with raw HTML text, an onclick
// script, and the name and value it posts.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
    }

    public UIButton setText(String text) {
        setInnerText(text);
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setProperty("onclick", onclick);
        return this;
    }

    /** 点击时转到 url */
    public UIButton setClickUrl(String url) {
        return setOnclick(String.format("location.href='%s'", url));
    }

    /** 按钮的 type，如 submit */
    public UIButton setType(String type) {
        setProperty("type", type);
        return this;
    }

    public UIButton setName(String name) {
        setProperty("name", name);
        return this;
    }

    public UIButton setValue(String value) {
        setProperty("value", value);
        return this;
    }
}
