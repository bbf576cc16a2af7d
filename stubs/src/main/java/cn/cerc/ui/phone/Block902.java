// Replacement of the cn.cerc web framework's class of the same name: a phone card of a title and a
// content, both HTML text.
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block902 extends UIComponent {
    private String title = "";
    private String content = "";

    public Block902(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block902");
    }

    public Block902 setTitle(String title) {
        this.title = title;
        return this;
    }

    public Block902 setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<div class=\"title\">%s</div><div class=\"content\">%s</div>", title, content);
        endOutput(html);
    }
}
