// Replacement of the cn.cerc web framework's class of the same name: a submit button posting field=data
// (its id when it has no field).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";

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

    /** 按钮提交的值 */
    @Override
    public ButtonField setValue(String value) {
        this.data = value;
        return this;
    }

    /** 按钮类型：submit（默认）或 button（不提交，由 onclick 处理） */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** 手机上按钮的样式类 */
    public ButtonField setCSSClass_phone(String cssClass) {
        setProperty("data-phone-class", cssClass);
        return this;
    }

    @Override
    public void outputLine(HtmlWriter html, DataRow record) {
        String name = getField() != null ? getField() : getId();
        html.println("<button type=\"%s\" name=\"%s\" value=\"%s\"%s>%s</button>", escape(type), escape(name == null ? "" : name),
                escape(data == null ? "" : data), inputAttributes(), escape(getName() == null ? "" : getName()));
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        outputLine(html, record);
    }
}
