/*
 * Toolbar block that links to the four common-menu pages and marks the current one as checked.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

/**
 * 工具栏中常用菜单各页的链接，当前页标为 checked
 */
public class UISheetCommonMenus extends UIComponent {
    private static final String[][] PAGES = { { "TFrmUserMenu", "常用菜单设置" }, { "FrmUserMenuHobby", "我的菜单" },
            { "FrmSearchMenu", "搜索系统菜单" }, { "TFrmOrderMenu", "菜单应用商店" } };
    private String currentPage;

    public UISheetCommonMenus(UIComponent owner, IForm form) {
        super(owner);
        setRootLabel("div");
        setCssClass("sheetCommonMenus");
    }

    public UISheetCommonMenus setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The links are rebuilt from PAGES on every output, so repeated output does not duplicate
        // them, and any children added by callers are discarded.
        getComponents().clear();
        for (String[] page : PAGES) {
            UIUrl url = new UIUrl(this).setHref(page[0]).setText(page[1]);
            // The page code must match exactly; a null currentPage marks none.
            if (page[0].equals(currentPage))
                url.setCssClass("checked");
        }
        super.output(html);
    }
}
