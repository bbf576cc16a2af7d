// Replacement of the cn.cerc web framework's class of the same name: a phone line of a label, an input box and a submit button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block111 extends UIComponent {
    private final UILabel label = new UILabel(this);
    private final UITextBox input = new UITextBox(this);
    private final UIButton search = new UIButton(this);

    public Block111(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block111");
        search.setProperty("type", "submit");
    }

    public UILabel getLabel() {
        return label;
    }

    public UITextBox getInput() {
        return input;
    }

    public UIButton getSearch() {
        return search;
    }
}
