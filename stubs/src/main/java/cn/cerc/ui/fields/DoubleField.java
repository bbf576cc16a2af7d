// Replacement of the cn.cerc web framework's class of the same name: a number field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.text.DecimalFormat;

public class DoubleField extends AbstractField {
    private String format;
    private final Editor editor = new Editor();

    /** 输入框的编辑事件 */
    public static class Editor {
        private String onUpdate;

        /** 数值改变时执行的脚本 */
        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    public Editor getEditor() {
        return editor;
    }

    public DoubleField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }

    /** 所在表单当前记录中的数值 */
    public double getDouble() {
        DataRow record = current();
        return record == null ? 0 : record.getDouble(getField());
    }

    /** 显示格式（DecimalFormat），如 0.## */
    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    protected String display(DataRow record) {
        if (format == null || record.getString(getField()).isEmpty())
            return super.display(record);
        return new DecimalFormat(format).format(record.getDouble(getField()));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"number\" step=\"any\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(getField()),
                escape(getField()), data, inputAttributes()
                        + (editor.onUpdate != null ? " onchange=\"" + escape(editor.onUpdate) + "\"" : ""));
    }
}
