/*
 * Phone bottom navigation bar that renders four fixed links inside a nav element, with the current
 * one marked.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 手机版的主菜单栏：首页、消息、我的，当前页高亮
 */
public class UIMainFooter extends UIComponent {
    /**
     * Each entry holds the link target, then the label. The index in this array is the number that
     * setCurrentNum expects.
     */
    private static final String[][] MENUS = { { "WebDefault", "首页" }, { "FrmMyMessage", "消息" }, { "FrmMyContact", "通讯录" }, { "My", "我的" } };
    /**
     * Defaults to 0, so the first entry is highlighted unless set; a number outside 0 to 3
     * highlights none.
     */
    private int currentNum;

    public UIMainFooter(UIComponent owner) {
        super(owner);
        setRootLabel("nav");
        setCssClass("mainFooter");
    }

    /** 当前页在菜单中的序号（自 0 起） */
    public UIMainFooter setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (int i = 0; i < MENUS.length; i++)
            html.print("<a href=\"%s\"%s>%s</a>", MENUS[i][0], i == currentNum ? " class=\"current\"" : "", MENUS[i][1]);
        endOutput(html);
        html.println("");
    }
}
