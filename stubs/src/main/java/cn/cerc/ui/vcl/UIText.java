// Replacement of the cn.cerc web framework's class of the same name: a paragraph of raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private final StringBuilder lines = new StringBuilder();

    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    /** 追加一行文字（各行以 br 分隔） */
    public UIText add(String line) {
        lines.append(lines.length() > 0 ? "<br>" : "").append(line);
        setInnerText(lines.toString());
        return this;
    }

    public UIText setText(String text) {
        setInnerText(text);
        return this;
    }
}
