/*
 * Renders a div with class sheetCard: an h3 with the raw caption and an optional link, followed by
 * the children.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * 资料卡片：标题（HTML，原样写出，可含链接）、标题旁的一个操作链接（有名称时显示），其下为各子件
 */
public class UISheetCard extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String caption;

    public UISheetCard(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheetCard");
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // The caption is not escaped, so it may carry links; null writes an empty heading.
        html.print("<h3>%s", caption == null ? "" : caption);
        // The link is written only when the url record has a name; its url and name are escaped.
        if (url.getName() != null)
            html.print(" <a href=\"%s\">%s</a>", escape(url.getUrl()), escape(url.getName()));
        html.print("</h3>");
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
        html.println("");
    }
}
