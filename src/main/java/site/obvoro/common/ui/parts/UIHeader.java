/*
 * Renders a header element: a nav of left menu links, an h1 title, a nav with class right for the
 * right menu links, then the children, always in that order whatever the call order.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 页头：左侧导航菜单（nav 中的链接）、页面标题（h1）与右侧菜单，其后为子件
 */
public class UIHeader extends UIComponent {
    /**
     * Each entry is a pair of url and caption, kept in insertion order.
     */
    private final List<String[]> leftMenus = new ArrayList<>();
    private final List<String[]> rightMenus = new ArrayList<>();
    private String pageTitle;

    public UIHeader(UIComponent owner) {
        super(owner);
        setRootLabel("header");
    }

    public void addLeftMenu(String url, String caption) {
        leftMenus.add(new String[] { url, caption });
    }

    public void addRightMenu(String url, String caption) {
        rightMenus.add(new String[] { url, caption });
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // An empty menu writes no nav at all, and a null title writes no h1.
        if (!leftMenus.isEmpty()) {
            html.print("<nav>");
            for (String[] menu : leftMenus)
                html.print("<a href=\"%s\">%s</a>", escape(menu[0]), escape(menu[1]));
            html.print("</nav>");
        }
        if (pageTitle != null)
            html.print("<h1>%s</h1>", escape(pageTitle));
        if (!rightMenus.isEmpty()) {
            html.print("<nav class=\"right\">");
            for (String[] menu : rightMenus)
                html.print("<a href=\"%s\">%s</a>", escape(menu[0]), escape(menu[1]));
            html.print("</nav>");
        }
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
        html.println("");
    }
}
