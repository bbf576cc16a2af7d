// Replacement of the cn.cerc web framework's class of the same name: an <img>, written without an end tag.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    public UIImage setSrc(String src) {
        setProperty("src", src);
        return this;
    }

    public UIImage setCssProperty(String key, String value) {
        setProperty(key, value);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setProperty("onclick", onclick);
        return this;
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // img is a void element: no end tag
    }
}
