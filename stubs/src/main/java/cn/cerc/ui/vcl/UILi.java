// Replacement of the cn.cerc web framework's class of the same name: a <li>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UILi extends UIComponent {

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }
}
