// Replacement of the cn.cerc web framework's class of the same name: a phone block heading of one title line.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

public class Block102 extends UIComponent {
    private final UIText title = new UIText(this);

    public Block102(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block102");
    }

    public UIText getTitle() {
        return title;
    }
}
