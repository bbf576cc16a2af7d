// Replacement of the cn.cerc web framework's class of the same name: a code field picked by a dialog, its name shown beside it.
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

    /** 记录中名称所在的字段 */
    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        super.outputInput(html, record, data);
        if (nameField != null)
            html.print("<span class=\"name\">%s</span>", escape(record.getString(nameField)));
    }
}
