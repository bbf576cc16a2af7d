// Replacement of the cn.cerc web framework's class of the same name: a phone search line of an input
// box and its search button, which submits the form it lies in.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block104 extends UIComponent {
    private final UITextBox input = new UITextBox(this);

    public Block104(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block104");
        new UIButton(this).setText("搜索").setProperty("type", "submit");
    }

    public UITextBox getInput() {
        return input;
    }
}
