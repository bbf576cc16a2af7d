// Replacement of the cn.cerc web framework's class of the same name: a link <a> around its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIA extends UIComponent {
    public UIA(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIA setHref(String href) {
        setProperty("href", href);
        return this;
    }

    public UIA setText(String text) {
        setInnerText(text);
        return this;
    }
}
