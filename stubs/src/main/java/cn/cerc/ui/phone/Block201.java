// Replacement of the cn.cerc web framework's class of the same name: a phone line of raw HTML items, linked to a
// page when a url is set.
package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;

public class Block201 extends UIComponent {
    private final List<String> items = new ArrayList<>();
    private UrlRecord url;

    public Block201(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block201");
    }

    public Block201 addItems(String item) {
        items.add(item);
        return this;
    }

    public Block201 setUrl(UrlRecord url) {
        this.url = url;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (url != null)
            html.print("<a href=\"%s\">", escape(url.getUrl()));
        for (String item : items)
            html.print(item);
        if (url != null)
            html.print("</a>");
        endOutput(html);
    }
}
