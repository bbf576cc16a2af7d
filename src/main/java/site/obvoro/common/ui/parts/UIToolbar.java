/*
 * An aside element that creates one UISheetHelp on the first getSheetHelp call and returns that
 * same one after.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏（aside），放置页面说明等
 */
public class UIToolbar extends UIComponent {
    private UISheetHelp sheetHelp;

    public UIToolbar(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
    }

    /** 工具栏的页面说明，首次调用时建立 */
    public UISheetHelp getSheetHelp() {
        if (sheetHelp == null)
            sheetHelp = new UISheetHelp(this);
        return sheetHelp;
    }
}
