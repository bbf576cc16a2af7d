package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏（aside），放置页面说明等
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
    }
}
