/*
 * Renders a div holding a ul of menu items; the items are plain objects rather than components, so
 * output writes them itself and no child components are written. Each item becomes a list entry
 * with a link, an optional icon image, its number and its name.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 带序号的菜单列表：每项为一个链接，含分组图标、序号与菜单名称
 */
public class UISheetNumberMenu extends UIComponent {
    private final List<MenuItem> items = new ArrayList<>();

    public UISheetNumberMenu(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    /** 新增一个菜单项 */
    public MenuItem addMenu() {
        // The item is stored before it is returned, so setters called on it afterwards still show
        // in output.
        MenuItem item = new MenuItem();
        items.add(item);
        return item;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<ul>");
        for (MenuItem item : items)
            item.output(html);
        html.print("</ul>");
        endOutput(html);
    }

    /**
     * 菜单项
     */
    public static class MenuItem {
        private String href;
        /**
         * Written with %d, so an item never given a number shows 0.
         */
        private int menuNo;
        private String name;
        private boolean openNewWindow;
        private String icon;

        public MenuItem setHref(String href) {
            this.href = href;
            return this;
        }

        public MenuItem setMenuNo(int menuNo) {
            this.menuNo = menuNo;
            return this;
        }

        public MenuItem setName(String name) {
            this.name = name;
            return this;
        }

        /** 是否在新窗口中打开 */
        public MenuItem setOpenNewWindow(boolean openNewWindow) {
            this.openNewWindow = openNewWindow;
            return this;
        }

        public MenuItem setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        private void output(HtmlWriter html) {
            // A null href or name is written as empty text, and target _blank is added only when
            // openNewWindow is true.
            html.print("<li><a href=\"%s\"%s>", escape(href == null ? "" : href),
                    openNewWindow ? " target=\"_blank\"" : "");
            // The image is skipped for a null or empty icon.
            if (icon != null && !icon.isEmpty())
                html.print("<img src=\"%s\">", escape(icon));
            html.print("<span class=\"menuNo\">%d</span><span class=\"menuName\">%s</span></a></li>", menuNo,
                    escape(name == null ? "" : name));
        }
    }
}
