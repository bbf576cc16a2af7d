// Replacement of the cn.cerc web framework's class of the same name: a caption with its value in bold,
// such as a total shown in a page's toolbar.
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.text.DecimalFormat;

public class StrongItem extends UIComponent {
    private String name;
    private String value = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(double value) {
        this.value = new DecimalFormat("#,##0.##").format(value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"strongItem\"><label>%s：</label><strong>%s</strong></div>", escape(name), escape(value));
    }
}
