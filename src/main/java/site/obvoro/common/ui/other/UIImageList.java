/*
 * Renders a div with class imageList: an h3 caption, then one div per added image holding the
 * image and, when allowed, a delete link.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组图片：标题之下逐张显示，可删除者附删除链接
 */
public class UIImageList extends UIComponent {
    private final String caption;
    /**
     * Each entry is a pair of image url and delete url, the second null when no delete link is
     * wanted.
     */
    private final List<String[]> images = new ArrayList<>();

    public UIImageList(UIComponent owner, String caption) {
        super(owner);
        this.caption = caption;
        setRootLabel("div");
        setCssClass("imageList");
    }

    /** 加入图片 url，canDelete 时附 deleteUrl 的删除链接 */
    public UIImageList add(String url, String deleteUrl, boolean canDelete) {
        // canDelete false stores null, so output skips the link; a true canDelete with a null
        // deleteUrl also gives no link.
        images.add(new String[] { url, canDelete ? deleteUrl : null });
        return this;
    }

    /** 加入图片 url 与其删除链接 */
    public UIImageList add(String url, String deleteUrl) {
        return add(url, deleteUrl, true);
    }

    @Override
    public void output(HtmlWriter html) {
        // Only the caption and the stored images are written; child components are not output.
        beginOutput(html);
        html.print("<h3>%s</h3>", escape(caption));
        for (String[] image : images) {
            html.print("<div><img src=\"%s\">", escape(image[0]));
            if (image[1] != null)
                html.print("<a href=\"%s\">删除</a>", escape(image[1]));
            html.print("</div>");
        }
        endOutput(html);
        html.println("");
    }
}
