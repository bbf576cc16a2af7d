// Replacement of the cn.cerc web framework's class of the same name: a <div> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text;

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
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
