/*
 * Renders a div with class sheetLine: when a caption is set, an h3 with it and an optional link,
 * then the children.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * 工具栏的一栏：标题（可带一个操作链接），其下为子件
 */
public class UISheetLine extends UIComponent {
    private String caption;
    private UrlRecord operaUrl;

    public UISheetLine(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheetLine");
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** 标题旁的操作链接 */
    public UrlRecord getOperaUrl() {
        // Created on the first call; from then on output writes the link, so merely calling this
        // makes an anchor appear.
        if (operaUrl == null)
            operaUrl = new UrlRecord();
        return operaUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // With no caption neither the heading nor the link is written.
        if (caption != null) {
            html.print("<h3>%s", escape(caption));
            // A null link name is written as empty text.
            if (operaUrl != null)
                html.print(" <a href=\"%s\">%s</a>", escape(operaUrl.getUrl()),
                        escape(operaUrl.getName() == null ? "" : operaUrl.getName()));
            html.print("</h3>");
        }
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
        html.println("");
    }
}
