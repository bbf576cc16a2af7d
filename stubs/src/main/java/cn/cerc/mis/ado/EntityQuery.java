// Replacement of the cn.cerc web framework's class of the same name: the entities of one table
// read by a where (values bound as JDBC parameters), and their insert, update and delete.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class EntityQuery<T extends CustomEntity> {
    protected final IHandle handle;
    protected final EntityHelper<T> helper;
    protected final List<T> items = new ArrayList<>();
    private final Map<String, Object> defaults;

    protected EntityQuery(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        SqlWhere where = new SqlWhere();
        if (consumer != null)
            consumer.accept(where);
        this.defaults = where.equals();
        List<Object> params = new ArrayList<>();
        String sql = "select * from " + helper.table();
        String text = where.build(params);
        if (!text.isEmpty())
            sql += " where " + text;
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            MysqlQuery.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Map<Field, Integer> columns = new LinkedHashMap<>();
                for (Field field : helper.fields()) {
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        if (meta.getColumnLabel(i).equalsIgnoreCase(field.getName()))
                            columns.put(field, i);
                    }
                }
                while (rs.next()) {
                    T entity = helper.newEntity();
                    for (Map.Entry<Field, Integer> column : columns.entrySet())
                        helper.setValue(entity, column.getKey(), MysqlQuery.fromJdbc(rs.getObject(column.getValue())));
                    entity.query = this;
                    items.add(entity);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sql, e);
        }
    }

    /** 按 @EntityKey 字段的顺序以 values 建立等值条件 */
    protected static Consumer<SqlWhere> keyWhere(IHandle handle, Class<?> clazz, Object[] values) {
        String[] keys = new EntityHelper<>(clazz).keyFields();
        EntityKey entityKey = clazz.getAnnotation(EntityKey.class);
        if (entityKey != null && entityKey.corpNo() && values.length < keys.length) {
            Object[] withCorp = new Object[values.length + 1];
            withCorp[0] = handle.getCorpNo();
            System.arraycopy(values, 0, withCorp, 1, values.length);
            values = withCorp;
        }
        Object[] keyValues = values;
        if (keys.length < keyValues.length)
            throw new IllegalArgumentException(clazz.getSimpleName() + " has fewer @EntityKey fields than values");
        return where -> {
            for (int i = 0; i < keyValues.length; i++)
                where.eq(keys[i], keyValues[i]);
        };
    }

    /** 按 @EntityKey 逐笔读取并缓存的查询 */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    /** 按 @EntityKey 的字段值取一笔，无则为空 */
    public static <T extends CustomEntity> java.util.Optional<T> findOne(IHandle handle, Class<T> clazz,
            String... values) {
        return java.util.Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    /** 符合 consumer 条件的全部实体 */
    public static <T extends CustomEntity> java.util.Set<T> findMany(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> consumer) {
        return new java.util.LinkedHashSet<>(EntityMany.open(handle, clazz, consumer).items);
    }

    public SqlQuery dataSet() {
        SqlQuery dataSet = new SqlQuery();
        for (T entity : items) {
            dataSet.append();
            dataSet.current().items().putAll(helper.toRow(entity).items());
            dataSet.current().setState(0);
        }
        dataSet.first();
        return dataSet;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isPresent() {
        return !items.isEmpty();
    }

    /** 建立新实体（预填查询的等值条件），交 action 设值后写入数据库 */
    protected T insertItem(Consumer<T> action) {
        T entity = helper.newEntity();
        for (Field field : helper.fields()) {
            if (defaults.containsKey(field.getName()))
                helper.setValue(entity, field, defaults.get(field.getName()));
        }
        action.accept(entity);
        for (Field field : helper.fields()) {
            Describe describe = field.getAnnotation(Describe.class);
            if (describe != null && !describe.def().isEmpty() && helper.getValue(entity, field) == null)
                helper.setValue(entity, field, describe.def());
        }
        entity.onInsertPost(handle);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : helper.fields()) {
            Object value = helper.getValue(entity, field);
            if (field == helper.idField() && value == null)
                continue;
            names.add("`" + field.getName() + "`");
            values.add(value);
        }
        String sql = String.format("insert into %s (%s) values (%s)", helper.table(), String.join(",", names),
                String.join(",", Collections.nCopies(names.size(), "?")));
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            MysqlQuery.bind(ps, values);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (helper.idField() != null && rs.next())
                    helper.setValue(entity, helper.idField(), rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sql, e);
        }
        entity.query = this;
        items.add(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    void post(CustomEntity entity) {
        updateItem((T) entity, item -> {
        });
    }

    /** 交 action 修改实体后写回数据库（按 @Id 字段，无则按 @EntityKey 字段定位） */
    protected void updateItem(T entity, Consumer<T> action) {
        Map<Field, Object> before = new LinkedHashMap<>();
        for (Field field : helper.fields()) {
            if (field.isAnnotationPresent(History.class))
                before.put(field, helper.getValue(entity, field));
        }
        action.accept(entity);
        entity.onUpdatePost(handle);
        logHistory(entity, before);
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : helper.fields()) {
            if (field != helper.idField()) {
                sets.add("`" + field.getName() + "`=?");
                values.add(helper.getValue(entity, field));
            }
        }
        String where = locate(entity, values);
        MysqlQuery.execute(String.format("update %s set %s where %s", helper.table(), String.join(",", sets), where), values);
    }

    /** 以实体的日志记下 @History 字段的修改，如 "s_table U001：status_ 待审核 -> 已审核" */
    private void logHistory(T entity, Map<Field, Object> before) {
        HistoryLoggerImpl logger = entity.getHistoryLogger();
        if (logger == null)
            return;
        String master = "";
        List<String> changes = new ArrayList<>();
        for (Map.Entry<Field, Object> item : before.entrySet()) {
            Object value = helper.getValue(entity, item.getKey());
            if (item.getKey().getAnnotation(History.class).master())
                master = String.valueOf(value);
            if (!java.util.Objects.equals(item.getValue(), value))
                changes.add(String.format("%s %s -> %s", item.getKey().getName(), item.getValue(), value));
        }
        if (!changes.isEmpty())
            logger.append(handle, String.format("%s %s：%s", helper.table(), master, String.join("，", changes)));
    }

    protected void deleteItem(T entity) {
        List<Object> values = new ArrayList<>();
        String where = locate(entity, values);
        MysqlQuery.execute(String.format("delete from %s where %s", helper.table(), where), values);
        items.remove(entity);
    }

    private String locate(T entity, List<Object> values) {
        List<String> where = new ArrayList<>();
        if (helper.idField() != null) {
            where.add("`" + helper.idField().getName() + "`=?");
            values.add(helper.getValue(entity, helper.idField()));
        } else {
            for (String key : helper.keyFields()) {
                for (Field field : helper.fields()) {
                    if (field.getName().equals(key)) {
                        where.add("`" + key + "`=?");
                        values.add(helper.getValue(entity, field));
                    }
                }
            }
        }
        if (where.isEmpty())
            throw new RuntimeException(helper.table() + " has neither @Id nor @EntityKey");
        return String.join(" and ", where);
    }
}
