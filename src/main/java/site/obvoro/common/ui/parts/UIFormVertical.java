package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 纵向排列的表单，行为同 UIFormHorizontal，css 类为 vertical
 */
public class UIFormVertical extends UIFormHorizontal {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("vertical");
    }
}
