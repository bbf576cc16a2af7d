// Replacement of the cn.cerc web framework's class of the same name: a date field (yyyy-MM-dd).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {
    private String pattern;

    public DateField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    /** 输入须符合的正则式 */
    /** 所在表单当前记录中的日期（yyyy-MM-dd 文字） */
    public String getDate() {
        return getString();
    }

    public DateField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s%s>", escape(getField()), escape(getField()),
                escape(display(record)), pattern == null ? "" : " pattern=\"" + escape(pattern) + "\"", inputAttributes());
    }

    /** 只显示日期部分 */
    @Override
    protected String display(DataRow record) {
        String value = record.getString(getField());
        return value.length() > 10 ? value.substring(0, 10) : value;
    }
}
