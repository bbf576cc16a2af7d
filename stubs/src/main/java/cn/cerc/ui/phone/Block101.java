// Replacement of the cn.cerc web framework's class of the same name: a phone block line of a title
// linked to a page.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

public class Block101 extends UIComponent {
    private final UIUrl url = new UIUrl(this);
    private final UIText title = new UIText(url);

    public Block101(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block101");
    }

    public UIText getTitle() {
        return title;
    }

    public UIUrl getUrl() {
        return url;
    }
}
