/*
 * Radio button that writes an input of type radio followed by a label tied to it through the id.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 单选框与其文字：input（type radio）之后接 label
 */
public class UICustomRadio extends UIComponent {
    private String name;
    private String value;
    /**
     * The text defaults to empty so the label never prints null.
     */
    private String text = "";
    private boolean checked;

    public UICustomRadio(UIComponent owner) {
        super(owner);
    }

    public UICustomRadio setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public UICustomRadio setId(String id) {
        super.setId(id);
        return this;
    }

    public UICustomRadio setValue(String value) {
        this.value = value;
        return this;
    }

    public UICustomRadio setText(String text) {
        this.text = text;
        return this;
    }

    public UICustomRadio setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The name, id, value and text are escaped. The label's for attribute repeats the id, so
        // clicking the text selects the button only when an id was set. The checked attribute
        // appears only after setChecked(true).
        html.print("<input type=\"radio\" name=\"%s\" id=\"%s\" value=\"%s\"%s/><label for=\"%s\">%s</label>",
                escape(name), escape(getId()), escape(value), checked ? " checked" : "", escape(getId()), escape(text));
    }
}
