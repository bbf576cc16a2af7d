// Replacement of the cn.cerc web framework's class of the same name: a code chosen in a dialog; the
// form line shows the name kept in the name field and posts the code.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public String getNameField() {
        return nameField;
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        if (nameField == null) {
            super.outputInput(html, record, data);
            return;
        }
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(getField()), escape(getField()), data);
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(nameField), escape(nameField),
                escape(record.getString(nameField)), inputAttributes());
    }

    @Override
    protected String display(DataRow record) {
        return nameField != null && record.hasValue(nameField) ? record.getString(nameField) : super.display(record);
    }
}
