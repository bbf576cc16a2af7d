// Part of the replacement of the cn.cerc web framework: the mapping of an entity class to its
// table (@Table name, fields, @Id field, @EntityKey fields) and the conversion of field values.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Id;
import javax.persistence.Table;

public class EntityHelper<T> {
    private final Class<T> clazz;
    private final String table;
    private final List<Field> fields = new ArrayList<>();
    private Field idField;

    public EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        Table annotation = clazz.getAnnotation(Table.class);
        this.table = annotation != null ? annotation.name() : clazz.getSimpleName();
        for (Class<?> item = clazz; item != null && item != Object.class; item = item.getSuperclass()) {
            for (Field field : item.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                fields.add(field);
                if (field.isAnnotationPresent(Id.class))
                    idField = field;
            }
        }
    }

    public String table() {
        return table;
    }

    public List<Field> fields() {
        return fields;
    }

    public Field idField() {
        return idField;
    }

    public String[] keyFields() {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        return key == null ? new String[0] : key.fields();
    }

    public T newEntity() {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public Object getValue(T entity, Field field) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setValue(T entity, Field field, Object value) {
        try {
            field.set(entity, convert(field.getType(), value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public DataRow toRow(T entity) {
        DataRow row = new DataRow();
        for (Field field : fields) {
            Object value = getValue(entity, field);
            row.items().put(field.getName(), value instanceof Enum<?> ? ((Enum<?>) value).ordinal() : value);
        }
        return row;
    }

    /** 以 row 中同名字段的值建立实体 */
    public T fromRow(DataRow row) {
        T entity = newEntity();
        for (Field field : fields) {
            if (row.has(field.getName()))
                setValue(entity, field, row.getValue(field.getName()));
        }
        return entity;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object convert(Class<?> type, Object value) {
        if (value == null)
            return type.isPrimitive() ? convert(type, 0) : null;
        if (type.isInstance(value))
            return value;
        String text = value.toString();
        if (type == String.class)
            return text;
        if (type == Integer.class || type == int.class)
            return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? null : Integer.valueOf(text);
        if (type == Long.class || type == long.class)
            return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? null : Long.valueOf(text);
        if (type == Double.class || type == double.class)
            return value instanceof Number ? ((Number) value).doubleValue() : text.isEmpty() ? null : Double.valueOf(text);
        if (type == Boolean.class || type == boolean.class)
            return value instanceof Number ? ((Number) value).intValue() != 0
                    : "true".equalsIgnoreCase(text) || "1".equals(text);
        if (type == Datetime.class) {
            if (value instanceof Timestamp)
                return new Datetime(((Timestamp) value).toLocalDateTime());
            if (value instanceof java.time.LocalDateTime)
                return new Datetime((java.time.LocalDateTime) value);
            return text.isEmpty() ? null : new Datetime(java.time.LocalDateTime.parse(text, Datetime.FORMAT));
        }
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            if (value instanceof Number)
                return constants[((Number) value).intValue()];
            if (text.matches("\\d+"))
                return constants[Integer.parseInt(text)];
            return Enum.valueOf((Class) type, text);
        }
        return value;
    }
}
