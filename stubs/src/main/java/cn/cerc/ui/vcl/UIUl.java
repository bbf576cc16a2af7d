// Replacement of the cn.cerc web framework's class of the same name: a <ul>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    /** 增加一个 li */
    public UILi addItem() {
        return new UILi(this);
    }
}
