// Replacement of the cn.cerc web framework's class of the same name: a phone form line of a label and an input box.
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UITextBox;

public class Block108 extends UIComponent {
    private final UILabel label = new UILabel(this);
    private final UITextBox input = new UITextBox(this);

    public Block108(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block108");
    }

    public UILabel getLabel() {
        return label;
    }

    public UITextBox getInput() {
        return input;
    }

    @Override
    public void output(HtmlWriter html) {
        label.setProperty("for", input.getId());
        super.output(html);
    }
}
