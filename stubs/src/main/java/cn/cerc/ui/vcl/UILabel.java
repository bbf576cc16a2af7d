// Replacement of the cn.cerc web framework's class of the same name: a <label> with raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public UILabel setText(String text) {
        setInnerText(text);
        return this;
    }

    public UILabel setFor(String id) {
        setProperty("for", id);
        return this;
    }
}
