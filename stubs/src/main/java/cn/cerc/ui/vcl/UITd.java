// Replacement of the cn.cerc web framework's class of the same name: a <td> with raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITd extends UIComponent {

    public UITd(UIComponent owner) {
        super(owner);
        setRootLabel("td");
    }

    public UITd setText(String text) {
        setInnerText(text);
        return this;
    }

    public UITd setColspan(int colspan) {
        setProperty("colspan", colspan);
        return this;
    }

    public UITd setRowspan(int rowspan) {
        setProperty("rowspan", rowspan);
        return this;
    }
}
