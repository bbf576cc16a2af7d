// Replacement of the cn.cerc web framework's class of the same name: a phone line of a caption and an input box
// whose value is picked from a list of items.
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.util.ArrayList;
import java.util.List;

public class Block107 extends UIComponent {
    private final UILabel caption = new UILabel(this);
    private final UITextBox input = new UITextBox(this);
    private final List<String> items = new ArrayList<>();

    public Block107(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block107");
    }

    public UILabel getCaption() {
        return caption;
    }

    public UITextBox getInput() {
        return input;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        String listId = "list_" + System.identityHashCode(this);
        input.setProperty("list", listId);
        beginOutput(html);
        caption.output(html);
        input.output(html);
        html.print("<datalist id=\"%s\">", listId);
        for (String item : items)
            html.print("<option value=\"%s\">", escape(item));
        html.print("</datalist>");
        endOutput(html);
    }
}
