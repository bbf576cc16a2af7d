// Replacement of the cn.cerc web framework's class of the same name: a multi-line text field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows = 3;
    private int cols;

    public TextAreaField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public TextAreaField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    public TextAreaField setCols(int cols) {
        this.cols = cols;
        return this;
    }

    @Override
    public TextAreaField setPlaceholder(String placeholder) {
        super.setPlaceholder(placeholder);
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<textarea id=\"%s\" name=\"%s\" rows=\"%d\"%s%s>%s</textarea>", escape(getField()), escape(getField()),
                rows, cols > 0 ? " cols=\"" + cols + "\"" : "", inputAttributes(), data);
    }
}
