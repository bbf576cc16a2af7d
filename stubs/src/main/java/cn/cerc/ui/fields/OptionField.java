// Replacement of the cn.cerc web framework's class of the same name: a drop-down list of values and their captions.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** 以枚举的序号为值、名称为标题 */
    public OptionField copyValues(Enum<?>... values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    /** 所在表单当前记录中的值，无值时为首个选项（浏览器默认选中者）的值 */
    public int getInt() {
        DataRow record = getOwner() instanceof DataSource ? ((DataSource) getOwner()).current() : null;
        String value = record != null && record.hasValue(getField()) ? value(record)
                : items.keySet().stream().findFirst().orElse("");
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String data) {
        html.print("<select id=\"%s\" name=\"%s\"%s>", escape(getField()), escape(getField()), inputAttributes());
        String value = value(record);
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(value) ? " selected" : "", escape(item.getValue()));
        html.print("</select>");
    }

    @Override
    protected String display(DataRow record) {
        String value = value(record);
        return items.getOrDefault(value, value);
    }

    /** 记录中的值，枚举取其序号，与选项的值相同 */
    private String value(DataRow record) {
        Object data = record.getValue(getField());
        return data instanceof Enum<?> ? String.valueOf(((Enum<?>) data).ordinal()) : record.getString(getField());
    }
}
