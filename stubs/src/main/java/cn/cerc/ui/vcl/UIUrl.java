// Replacement of the cn.cerc web framework's class of the same name: a link <a> with raw HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUrl extends UIComponent {
    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIUrl setSite(String site) {
        return setHref(site);
    }

    public UIUrl setHref(String href) {
        setProperty("href", href);
        return this;
    }

    public UIUrl setTarget(String target) {
        setProperty("target", target);
        return this;
    }

    public UIUrl setText(String text) {
        setInnerText(text);
        return this;
    }
}
