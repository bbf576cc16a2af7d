<<<<<<< HEAD
// Replacement of the cn.cerc web framework's class of the same name: a yes/no field, a check box
// in a form and its true or false text in a grid.
=======
// Replacement of the cn.cerc web framework's class of the same name: a check box; a posted form
// that leaves it unchecked sends 0 by the hidden input after it.
>>>>>>> main
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
<<<<<<< HEAD
    private String trueText = "是";
    private String falseText = "否";
=======
>>>>>>> main

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
<<<<<<< HEAD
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
=======
        setAlign("center");
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s>", escape(getField()), escape(getField()),
                record.getBoolean(getField()) ? " checked" : "", inputAttributes().replace(" readonly", " disabled"));
        html.print("<input type=\"hidden\" name=\"%s\" value=\"0\">", escape(getField()));
    }

    @Override
    protected String display(DataRow record) {
        return record.getBoolean(getField()) ? "是" : "否";
>>>>>>> main
    }
}
