// Replacement of the cn.cerc web framework's class of the same name: a phone line linking to a page,
// with a title and a description.
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class Block302 extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String title = "";
    private String describe = "";

    public Block302(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block302");
    }

    public UrlRecord getUrl() {
        return url;
    }

    public Block302 setTitle(String title) {
        this.title = title;
        return this;
    }

    public Block302 setDescribe(String describe) {
        this.describe = describe;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<a href=\"%s\"><div class=\"title\">%s</div><div class=\"describe\">%s</div></a>",
                escape(url.getUrl()), escape(title), escape(describe));
        endOutput(html);
    }
}
