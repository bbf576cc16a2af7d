// Replacement of the cn.cerc web framework's class of the same name: a submit button posting field=data.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private final String data;

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field, 0);
        this.data = data;
    }

    @Override
    public void outputLine(HtmlWriter html, DataRow record) {
        html.println("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>", escape(getField()), escape(data),
                escape(getName()));
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        outputLine(html, record);
    }
}
