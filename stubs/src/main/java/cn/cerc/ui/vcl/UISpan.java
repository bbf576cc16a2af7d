// Replacement of the cn.cerc web framework's class of the same name: a <span> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text;

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (text != null)
            html.print(text);
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
