// Replacement of the cn.cerc web framework's class of the same name: a phone card of a title and lines of text.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;

public class Block306 extends UIComponent {
    private final UIDiv title = new UIDiv(this);

    public Block306(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block306");
        title.setCssClass("title");
    }

    /** 标题（原样的 HTML 文字） */
    public UIDiv getTitle() {
        return title;
    }

    /** 在标题之后追加一行文字 */
    public Block306 addItem(String text) {
        new UIDiv(this).setText(escape(text));
        return this;
    }
}
