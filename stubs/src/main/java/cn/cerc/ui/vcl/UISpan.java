// Replacement of the cn.cerc web framework's class of the same name: a <span> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    /** 不挂在页面上的 span，以 toString 取其 HTML */
    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan setText(String text) {
        setInnerText(text);
        return this;
    }

    /** 以 String.format 写成的文字 */
    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }
}
