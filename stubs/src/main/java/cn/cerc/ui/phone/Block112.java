// Replacement of the cn.cerc web framework's class of the same name: a phone line of a left and a right text.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block112 extends UIComponent {
    private final UISpan left = new UISpan(this);
    private final UISpan right = new UISpan(this);

    public Block112(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block112");
    }

    public void setLeftText(String text) {
        left.setText(text);
    }

    public void setRightText(String text) {
        right.setText(text);
    }
}
