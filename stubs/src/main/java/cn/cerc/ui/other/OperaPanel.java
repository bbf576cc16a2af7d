// Replacement of the cn.cerc web framework's class of the same name: the page's side panel of
// operations, headed by a readme line.
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OperaPanel extends UIComponent {
    private String readme = "";

    public OperaPanel(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
        setCssClass("operaPanel");
    }

    public OperaPanel setReadme(String readme) {
        this.readme = readme;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<div class=\"readme\">%s</div>", escape(readme));
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
