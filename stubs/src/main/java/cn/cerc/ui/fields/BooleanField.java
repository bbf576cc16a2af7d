// Replacement of the cn.cerc web framework's class of the same name: a yes/no field, a check box
// in a form and its true or false text in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setTrueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public BooleanField setFalseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    private boolean checked(DataRow record) {
        String data = getValue() != null ? getValue() : record == null ? "" : record.getString(getField());
        return "true".equals(data) || "1".equals(data) || "on".equals(data);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        html.print(escape(checked(record) ? trueText : falseText));
    }

    @Override
    public void outputLine(HtmlWriter html, DataRow record) {
        html.println("<div class=\"line\"><label for=\"%s\">%s</label><input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s></div>",
                escape(getField()), escape(getName()), escape(getField()), escape(getField()), checked(record) ? " checked" : "");
    }
}
