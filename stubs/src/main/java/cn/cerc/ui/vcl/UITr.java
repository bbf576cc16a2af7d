// Replacement of the cn.cerc web framework's class of the same name: a <tr>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITr extends UIComponent {

    public UITr(UIComponent owner) {
        super(owner);
        setRootLabel("tr");
    }
}
