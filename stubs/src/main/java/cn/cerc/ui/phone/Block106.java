// Replacement of the cn.cerc web framework's class of the same name: a phone block of one paragraph of raw HTML text.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

public class Block106 extends UIComponent {
    private final UIText content = new UIText(this);

    public Block106(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block106");
    }

    public UIText getContent() {
        return content;
    }
}
