package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 以 JDBC 参数绑定值的 SQL：add 追加一段文字及其 ? 的值，open 读出数据集，execute 执行更新
 */
public class ParamQuery {
    /**
     * SQL text built from the added pieces.
     */
    private final StringBuilder sql = new StringBuilder();
    /**
     * Values for the ? marks in the order they were added; bind uses them in that order.
     */
    private final List<Object> params = new ArrayList<>();

    public ParamQuery(String text, Object... values) {
        add(text, values);
    }

    public ParamQuery add(String text, Object... values) {
        // A single space joins the pieces, so callers need not pad their text.
        if (sql.length() > 0)
            sql.append(" ");
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** 追加另一段参数 SQL（文字与其参数） */
    public ParamQuery add(ParamQuery other) {
        // Adding an empty query changes nothing.
        if (other.sql.length() > 0)
            add(other.sql.toString(), other.params.toArray());
        return this;
    }

    public DataSet open() {
        DataSet dataSet = new DataSet();
        // Each call opens and closes its own connection, so nothing is shared between calls or
        // with execute.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            MysqlQuery.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DataRow row = dataSet.append().current();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        row.items().put(meta.getColumnLabel(i), MysqlQuery.fromJdbc(rs.getObject(i)));
                }
            }
        } catch (SQLException e) {
            // The message carries the SQL text for tracing; the bound values are not included.
            throw new RuntimeException(e.getMessage() + ": " + sql, e);
        }
        // Moves to the first row so callers read from the start.
        dataSet.first();
        return dataSet;
    }

    /** 返回受影响的笔数 */
    public int execute() {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            MysqlQuery.bind(ps, params);
            // Returns the count executeUpdate reports.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sql, e);
        }
    }
}
