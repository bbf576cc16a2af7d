// Replacement of the cn.cerc web framework's class of the same name: a <span> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text;

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan setText(String text) {
        this.text = text;
        setInnerText(text);
        return this;
    }

    /** 文字链接到 url */
    public UISpan setUrl(String url) {
        setInnerText(String.format("<a href=\"%s\">%s</a>", escape(url), text == null ? "" : text));
        return this;
    }

    /** 以 String.format 写成的文字 */
    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }
}
