// Replacement of the cn.cerc web framework's class of the same name: a paragraph of raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text;

    public UIText() {
        super(null);
        setRootLabel("p");
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (text != null)
            html.print(text);
        endOutput(html);
    }
}
