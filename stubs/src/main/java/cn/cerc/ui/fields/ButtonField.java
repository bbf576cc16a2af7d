// Replacement of the cn.cerc web framework's class of the same name: a submit button posting field=data
// (its id when it has no field).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field, 0);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public void outputLine(HtmlWriter html, DataRow record) {
        String name = getField() != null ? getField() : getId();
        html.println("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>", escape(name == null ? "" : name),
                escape(data == null ? "" : data), escape(getName() == null ? "" : getName()));
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        outputLine(html, record);
    }
}
