// Replacement of the cn.cerc web framework's class of the same name: a paragraph of raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    public UIText setText(String text) {
        setInnerText(text);
        return this;
    }
}
