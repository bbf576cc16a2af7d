// Replacement of the cn.cerc web framework's class of the same name: a phone card of a title and a
// description (HTML text, which may hold line breaks).
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block304 extends UIComponent {
    private String title = "";
    private String describe = "";

    public Block304(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block304");
    }

    public Block304 setTitle(String title) {
        this.title = title;
        return this;
    }

    public Block304 setDescribe(String describe) {
        this.describe = describe;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<div class=\"title\">%s</div><div class=\"describe\">%s</div>", escape(title), describe);
        endOutput(html);
    }
}
