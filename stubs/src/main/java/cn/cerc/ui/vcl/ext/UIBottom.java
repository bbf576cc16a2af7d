// Replacement of the cn.cerc web framework's class of the same name: a footer button, a link a.button.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

public class UIBottom extends UIUrl {

    public UIBottom(UIComponent owner) {
        super(owner);
        setCssClass("button");
    }
}
