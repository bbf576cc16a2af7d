// Replacement of the cn.cerc web framework's class of the same name: a <p> with its text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIP extends UIComponent {

    public UIP(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    public UIP setText(String text) {
        setInnerText(escape(text == null ? "" : text));
        return this;
    }
}
