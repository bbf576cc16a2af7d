// Replacement of the cn.cerc web framework's class of the same name: a data set that reads a
// select from MariaDB through JDBC and writes appended or changed records back to its table.
package cn.cerc.db.mysql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MysqlQuery extends DataSet {
    private static final long serialVersionUID = 1L;
    private static final Pattern TABLE = Pattern.compile("\\bfrom\\s+`?(\\w+)`?", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final StringBuilder sql = new StringBuilder();
    private int maximum = -1;
    private String table;
    private List<String> keys;
    private final List<Object> whereParams = new ArrayList<>();

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    /** 追加一段 SQL；有参数时以 String.format 合入 */
    public MysqlQuery add(String text, Object... args) {
        if (sql.length() > 0)
            sql.append(" ");
        sql.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    /** 追加一个 JDBC 参数，依次绑定到 SQL 中的 ? */
    MysqlQuery addParam(Object value) {
        whereParams.add(value);
        return this;
    }

    public String sqlText() {
        return sql.toString();
    }

    /** 最多读取的记录数，-1 为不限，0 为只取结构 */
    public MysqlQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    /** 只读打开：读出数据，不作回写之用 */
    public MysqlQuery openReadonly() {
        return open();
    }

    /** 追加 where 条件：由其 build() 写入，值作为 JDBC 参数绑定 */
    public cn.cerc.db.core.SqlWhere addWhere() {
        cn.cerc.db.core.SqlWhere where = new cn.cerc.db.core.SqlWhere();
        where.onBuild(() -> {
            String text = where.build(whereParams);
            if (!text.isEmpty())
                add("where " + text);
        });
        return where;
    }

    public MysqlQuery open() {
        String text = sql.toString();
        Matcher matcher = TABLE.matcher(text);
        if (matcher.find())
            table = matcher.group(1);
        records.clear();
        columns.clear();
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(text)) {
            bind(ps, whereParams);
            if (maximum >= 0) // 只限读取的笔数，不改写 SQL（其自带的 limit 照旧）
                ps.setMaxRows(Math.max(maximum, 1));
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    columns.add(meta.getColumnLabel(i));
                while (records.size() != maximum && rs.next()) {
                    DataRow row = new DataRow();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        row.items().put(meta.getColumnLabel(i), fromJdbc(rs.getObject(i)));
                    records.add(row);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        first();
        return this;
    }

    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        if (row.state() == 1)
            insert(row);
        else if (row.state() == 2)
            update(row);
        super.post();
    }

    private void insert(DataRow row) {
        List<String> fields = new ArrayList<>(row.items().keySet());
        String sqlText = String.format("insert into %s (%s) values (%s)", table(), String.join(",", quote(fields)),
                String.join(",", java.util.Collections.nCopies(fields.size(), "?")));
        List<Object> values = new ArrayList<>();
        for (String field : fields)
            values.add(row.getValue(field));
        write(sqlText, values);
    }

    private void update(DataRow row) {
        Map<String, Object> origin = row.origin();
        if (origin.isEmpty())
            return;
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : origin.keySet()) {
            sets.add("`" + field + "`=?");
            values.add(row.getValue(field));
        }
        List<String> where = new ArrayList<>();
        for (String key : keys()) {
            where.add("`" + key + "`=?");
            values.add(origin.containsKey(key) ? origin.get(key) : row.getValue(key));
        }
        if (where.isEmpty())
            throw new RuntimeException("table " + table() + " has no primary key to update by");
        write(String.format("update %s set %s where %s", table(), String.join(",", sets), String.join(" and ", where)),
                values);
    }

    /** 删除当前记录，已存于数据库者按主键一并删除 */
    @Override
    public DataSet delete() {
        DataRow row = current();
        if (row != null && row.state() != 1) {
            List<String> where = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String key : keys()) {
                where.add("`" + key + "`=?");
                values.add(row.origin().containsKey(key) ? row.origin().get(key) : row.getValue(key));
            }
            if (where.isEmpty())
                throw new RuntimeException("table " + table() + " has no primary key to delete by");
            write(String.format("delete from %s where %s", table(), String.join(" and ", where)), values);
        }
        return super.delete();
    }

    /** 本数据集读写所用的连接 */
    protected Connection getConnection() throws SQLException {
        return MysqlServer.getConnection();
    }

    private void write(String sqlText, List<Object> values) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sqlText)) {
            bind(ps, values);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sqlText, e);
        }
    }

    /** 执行一句 insert、update 或 delete，values 依次绑定为参数 */
    public static void execute(String sqlText, List<Object> values) {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sqlText)) {
            bind(ps, values);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sqlText, e);
        }
    }

    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++)
            ps.setObject(i + 1, toJdbc(values.get(i)));
    }

    private List<String> keys() {
        if (keys == null) {
            keys = new ArrayList<>();
            try (Connection conn = getConnection();
                    ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, table())) {
                while (rs.next())
                    keys.add(rs.getString("COLUMN_NAME"));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return keys;
    }

    private String table() {
        if (table == null)
            throw new RuntimeException("no table in sql: " + sql);
        return table;
    }

    private static List<String> quote(List<String> fields) {
        List<String> result = new ArrayList<>();
        for (String field : fields)
            result.add("`" + field + "`");
        return result;
    }

    public static Object toJdbc(Object value) {
        if (value instanceof Datetime)
            return Timestamp.valueOf(((Datetime) value).asLocalDateTime());
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        return value;
    }

    public static Object fromJdbc(Object value) {
        if (value instanceof Timestamp)
            return new Datetime(((Timestamp) value).toLocalDateTime());
        if (value instanceof java.time.LocalDateTime)
            return new Datetime((java.time.LocalDateTime) value);
        if (value instanceof java.sql.Date)
            return new FastDate(((java.sql.Date) value).toLocalDate());
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).doubleValue();
        if (value instanceof Long && Math.abs((Long) value) < Integer.MAX_VALUE)
            return ((Long) value).intValue();
        return value;
    }
}
