// Replacement of the cn.cerc web framework's class of the same name: a <div> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    public UIDiv setText(String text) {
        setInnerText(text);
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }
}
