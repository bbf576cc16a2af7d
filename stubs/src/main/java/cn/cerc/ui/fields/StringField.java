// Replacement of the cn.cerc web framework's class of the same name: a text field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {
    private String htmType = "text";

    public StringField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** 输入框的类型，如 number，默认为 text */
    public StringField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(htmType), escape(getField()),
                escape(getField()), data, inputAttributes());
    }
}
