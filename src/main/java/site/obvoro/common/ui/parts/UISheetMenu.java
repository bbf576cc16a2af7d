/*
 * Menu block built on a URL sheet: it marks itself with the sheetMenu CSS class, holds an optional
 * icon attribute and a caption, and hands out new link records for callers to fill.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * 菜单区：带图标（data-icon）与标题的一组链接
 */
public class UISheetMenu extends UISheetUrl {

    public UISheetMenu(UIComponent owner) {
        super(owner);
        setCssClass("sheetMenu");
    }

    /** 图标 icon（空为无）与标题 caption */
    public UISheetMenu setIconAndCaption(String icon, String caption) {
        setProperty("data-icon", icon == null || icon.isEmpty() ? null : icon);
        setCaption(caption);
        return this;
    }

    /** 加入一个菜单链接，由调用者设置其名称与地址 */
    public UrlRecord addMenu() {
        return addUrl();
    }
}
