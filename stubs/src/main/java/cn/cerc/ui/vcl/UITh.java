// Replacement of the cn.cerc web framework's class of the same name: a <th>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITh extends UIComponent {

    public UITh(UIComponent owner) {
        super(owner);
        setRootLabel("th");
    }

    public UITh setText(String text) {
        setInnerText(text);
        return this;
    }
}
