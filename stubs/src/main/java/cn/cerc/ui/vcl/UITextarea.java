// Replacement of the cn.cerc web framework's class of the same name: a <textarea> with a placeholder.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITextarea extends UIComponent {
    public UITextarea(UIComponent owner) {
        super(owner);
        setRootLabel("textarea");
    }

    public UITextarea setPlaceholder(String placeholder) {
        setProperty("placeholder", placeholder);
        return this;
    }
}
