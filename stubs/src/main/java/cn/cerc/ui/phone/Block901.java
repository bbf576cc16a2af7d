// Replacement of the cn.cerc web framework's class of the same name: a phone block of lines of raw HTML text.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

public class Block901 extends UIComponent {

    public Block901(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block901");
    }

    public Block901 addLine(String text) {
        new UIText(this).setText(text);
        return this;
    }
}
