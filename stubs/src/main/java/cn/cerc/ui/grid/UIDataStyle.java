// Replacement of the cn.cerc web framework's class of the same name: the columns of a data set as
// a grid (UIGridView) or a phone card (UIPhoneView) shows them: title, width, alignment, whether
// the value may be edited, and how the text of a value is made.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class UIDataStyle {
    private final Map<String, FieldStyle> fields = new LinkedHashMap<>();
    private final boolean allFields;
    private DataSet dataSet;

    /** 一个值：所在记录与字段 */
    public static class DataCell {
        private final DataRow source;
        private final String field;

        public DataCell(DataRow source, String field) {
            this.source = source;
            this.field = field;
        }

        public DataRow source() {
            return source;
        }

        public String getString() {
            return source.getString(field);
        }

        public boolean getBoolean() {
            return source.getBoolean(field);
        }

        public int getInt() {
            return source.getInt(field);
        }
    }

    /** 一列的显示方式 */
    public static class FieldStyle {
        private final String field;
        private String name;
        private int width = 1;
        private String align;
        private boolean readonly = true;
        private Function<DataCell, String> onGetText;

        public FieldStyle(String field) {
            this.field = field;
            this.name = field;
        }

        public String field() {
            return field;
        }

        public String name() {
            return name;
        }

        public FieldStyle setName(String name) {
            this.name = name;
            return this;
        }

        public int width() {
            return width;
        }

        public FieldStyle setWidth(int width) {
            this.width = width;
            return this;
        }

        public String align() {
            return align;
        }

        public FieldStyle setAlignCenter() {
            this.align = "center";
            return this;
        }

        public boolean readonly() {
            return readonly;
        }

        /** 为 false 时表格中为输入框 */
        public FieldStyle setReadonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        /** 值的显示内容（HTML） */
        public FieldStyle onGetText(Function<DataCell, String> onGetText) {
            this.onGetText = onGetText;
            return this;
        }

        /** 记录 row 中的显示内容（HTML）：可编辑时为输入框 */
        public String html(DataRow row) {
            if (!readonly)
                return String.format("<input type=\"text\" name=\"%s\" value=\"%s\">", UIComponent.escape(field),
                        UIComponent.escape(row.getString(field)));
            if (onGetText != null) {
                String text = onGetText.apply(new DataCell(row, field));
                return text == null ? "" : text;
            }
            return UIComponent.escape(row.getString(field));
        }
    }

    public UIDataStyle() {
        this(false);
    }

    /** allFields 为真时，未加入字段则显示数据集的全部字段 */
    public UIDataStyle(boolean allFields) {
        this.allFields = allFields;
    }

    public UIDataStyle setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldStyle addField(String field) {
        return fields.computeIfAbsent(field, FieldStyle::new);
    }

    /** 序号列 */
    public FieldStyle addFieldIt() {
        return addField("it").setName("序").setAlignCenter().onGetText(data -> String.valueOf(dataSet.recNo()));
    }

    public FieldStyle getFieldStyle(String field) {
        return fields.get(field);
    }

    /** 全部列 */
    public List<FieldStyle> fields() {
        if (fields.isEmpty() && allFields && dataSet != null)
            dataSet.fields().names().forEach(this::addField);
        return new ArrayList<>(fields.values());
    }

    /** 以序号显示为枚举名称 */
    public <T extends Enum<T>> Function<DataCell, String> getEnum(Class<T> clazz) {
        return data -> {
            T[] values = clazz.getEnumConstants();
            int index = data.getInt();
            return index >= 0 && index < values.length ? values[index].name() : data.getString();
        };
    }
}
