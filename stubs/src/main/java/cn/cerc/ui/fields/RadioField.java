// Replacement of the cn.cerc web framework's class of the same name: a field whose stored number is shown by the caption at that index.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** 依次为序号 0、1、2… 的标题 */
    /** 所在表格或表单当前记录的显示名称 */
    public String getText() {
        DataRow record = current();
        return record == null ? "" : display(record);
    }

    public RadioField add(String... captions) {
        items.addAll(java.util.Arrays.asList(captions));
        return this;
    }

    public RadioField add(List<String> captions) {
        items.addAll(captions);
        return this;
    }

    /** 以各枚举的名称为其序号的标题 */
    public RadioField add(Enum<?>... values) {
        for (Enum<?> item : values)
            items.add(item.name());
        return this;
    }

    @Override
    protected String display(DataRow record) {
        String value = record.getString(getField());
        if (!value.matches("\\d+"))
            return value;
        int index = Integer.parseInt(value);
        return index < items.size() ? items.get(index) : value;
    }
}
