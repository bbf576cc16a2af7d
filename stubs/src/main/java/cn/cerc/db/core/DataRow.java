// Replacement of the cn.cerc web framework's class of the same name: the members this program calls.
package cn.cerc.db.core;

import cn.cerc.mis.ado.EntityHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** 一行数据：字段名到值，保持字段顺序 */
public class DataRow implements Serializable, IRecord {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, Object> items = new LinkedHashMap<>();
    /** 行状态：0 未变，1 新增，2 修改（供数据集回写数据库） */
    private int state;
    /** 修改前的值，供按原值定位记录 */
    private final LinkedHashMap<String, Object> origin = new LinkedHashMap<>();
    /** 所在的数据集（经其 current 取得时记下） */
    private transient DataSet dataSet;

    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs field and value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        if (state != 1 && !origin.containsKey(field))
            origin.put(field, items.get(field));
        items.put(field, value);
        if (state == 0)
            state = 2;
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public boolean has(String field) {
        return items.containsKey(field);
    }

    /** 有此字段且其值不为空 */
    public boolean hasValue(String field) {
        return !getString(field).isEmpty();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataRow remove(String field) {
        items.remove(field);
        return this;
    }

    public Map<String, Object> items() {
        return items;
    }

    public int size() {
        return items.size();
    }

    @Override
    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        return value.toString();
    }

    /** 日期时间值：文字则按 yyyy-MM-dd[ HH:mm:ss] 解析，为空时取 1970-01-01 */
    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime)
            return (Datetime) value;
        String text = getString(field);
        return new Datetime(text.isEmpty() ? "1970-01-01" : text.length() > 19 ? text.substring(0, 19) : text);
    }

    /** 日期值（去掉时间） */
    public FastDate getFastDate(String field) {
        return new FastDate(getDatetime(field).asLocalDateTime().toLocalDate());
    }

    /** 以序号或名称存放的枚举值：无此值时为序号 0 者，不是其序号或名称时为 null */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        T[] items = clazz.getEnumConstants();
        if (value == null)
            return items[0];
        if (clazz.isInstance(value))
            return clazz.cast(value);
        if (value instanceof Number)
            return ((Number) value).intValue() >= 0 && ((Number) value).intValue() < items.length
                    ? items[((Number) value).intValue()] : null;
        for (T item : items)
            if (item.name().equals(value.toString()))
                return item;
        String text = value.toString();
        if (text.matches("\\d+") && Integer.parseInt(text) < items.length)
            return items[Integer.parseInt(text)];
        return null;
    }

    public long getLong(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).longValue();
        String text = getString(field);
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    public int getInt(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        String text = getString(field).trim();
        if (text.isEmpty())
            return 0;
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) // 逻辑值的文字，如由缓存取回的勾选框
            return "true".equalsIgnoreCase(text) ? 1 : 0;
        return (int) Double.parseDouble(text);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        String text = getString(field).trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        String text = getString(field).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** 从 source 复制所列字段的值，未列字段时复制其全部字段 */
    public DataRow copyValues(DataRow source, String... fields) {
        if (fields.length == 0)
            fields = source.items().keySet().toArray(new String[0]);
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    /** 以实体各字段的值填入本行 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DataRow loadFromEntity(Object entity) {
        return copyValues(new EntityHelper(entity.getClass()).toRow(entity));
    }

    public String json() {
        return JsonCoder.toJson(items);
    }

    public DataRow setJson(String json) {
        items.clear();
        JsonCoder.fill(this, json);
        return this;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state == 0)
            origin.clear();
    }

    public Map<String, Object> origin() {
        return origin;
    }

    @Override
    public String toString() {
        return json();
    }
}
