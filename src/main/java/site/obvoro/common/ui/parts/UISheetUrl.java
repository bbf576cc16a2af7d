/*
 * Renders a div with class sheetUrl: an h3 caption, then a ul with one list entry per added link,
 * in insertion order; child components are not written.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关链接：可选标题，其下每个链接一行；链接的名称为 HTML，原样写出
 */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    /**
     * Defaults to 相关操作; setting null removes the heading.
     */
    private String caption = "相关操作";

    public UISheetUrl(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheetUrl");
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** 加入一个链接，由调用者设置其地址、名称与参数 */
    public UrlRecord addUrl() {
        // The record is stored before the caller fills it in, so later changes to it appear in
        // output.
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    /** 加入一个已设置好的链接 */
    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (caption != null)
            html.print("<h3>%s</h3>", escape(caption));
        html.print("<ul>");
        for (UrlRecord url : urls) {
            // url and target are escaped but the name is written raw; a null target omits the
            // attribute and a null name gives empty link text.
            html.print("<li><a href=\"%s\"%s>%s</a></li>", escape(url.getUrl()),
                    url.getTarget() == null ? "" : " target=\"" + escape(url.getTarget()) + "\"",
                    url.getName() == null ? "" : url.getName());
        }
        html.print("</ul>");
        endOutput(html);
        html.println("");
    }
}
