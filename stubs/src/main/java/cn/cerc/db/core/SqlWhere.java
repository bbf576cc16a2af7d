// Replacement of the cn.cerc web framework's class of the same name: builds a where clause whose
// values are bound as JDBC parameters. AND() and OR() open a bracketed group, or() links the next
// condition with "or".
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlWhere {

    public enum LinkOptionEnum {
        /** %值% */
        All,
        /** 值% */
        Left,
        /** %值 */
        Right
    }

    private final List<String> links = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final Map<String, Object> equals = new LinkedHashMap<>();
    private String nextLink = "and";
    private Runnable onBuild;

    private SqlWhere add(Object item) {
        links.add(nextLink);
        items.add(item);
        nextLink = "and";
        return this;
    }

    private SqlWhere condition(String text, Object... args) {
        add(text);
        values.add(args);
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        if ("and".equals(nextLink) && items.stream().noneMatch(SqlWhere.class::isInstance))
            equals.put(field, value);
        return condition(String.format("`%s`=?", field), value);
    }

    public SqlWhere neq(String field, Object value) {
        return condition(String.format("`%s`<>?", field), value);
    }

    public SqlWhere gte(String field, Object value) {
        return condition(String.format("`%s`>=?", field), value);
    }

    public SqlWhere lte(String field, Object value) {
        return condition(String.format("`%s`<=?", field), value);
    }

    public SqlWhere lt(String field, Object value) {
        return condition(String.format("`%s`<?", field), value);
    }

    /** isNull 为 true 时值为空，否则值不为空 */
    public SqlWhere isNull(String field, boolean isNull) {
        return condition(String.format("`%s` is %s", field, isNull ? "null" : "not null"));
    }

    /** 值为 values 之一；values 为空时无记录相符 */
    public SqlWhere in(String field, java.util.Collection<?> values) {
        if (values.isEmpty())
            return condition("1=0");
        return condition(String.format("`%s` in (%s)", field, String.join(",", java.util.Collections.nCopies(values.size(), "?"))),
                values.toArray());
    }

    /** 包含 value（%值%） */
    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = option == LinkOptionEnum.Left ? value + "%"
                : option == LinkOptionEnum.Right ? "%" + value : "%" + value + "%";
        return condition(String.format("`%s` like ?", field), pattern);
    }

    /** 之后的条件以 or 连接 */
    public SqlWhere or() {
        nextLink = "or";
        return this;
    }

    /** 以 and 连接一组括号中的条件，返回该组 */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere();
        add(group);
        values.add(null);
        return group;
    }

    /** 以 or 连接一组括号中的条件，返回该组 */
    public SqlWhere OR() {
        nextLink = "or";
        return AND();
    }

    /** 顶层以 and 相连的等值条件，供新增记录时预填 */
    public Map<String, Object> equals() {
        return equals;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** 由所属的查询（MysqlQuery.addWhere）写入条件时执行 */
    public SqlWhere onBuild(Runnable onBuild) {
        this.onBuild = onBuild;
        return this;
    }

    /** 将条件写入所属的查询 */
    public void build() {
        if (onBuild != null)
            onBuild.run();
    }

    /** 写出条件文字（不含 where），参数依次加入 params */
    public String build(List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text;
            if (item instanceof SqlWhere) {
                SqlWhere group = (SqlWhere) item;
                if (group.isEmpty())
                    continue;
                text = "(" + group.build(params) + ")";
            } else {
                text = (String) item;
                for (Object arg : (Object[]) values.get(i))
                    params.add(arg);
            }
            if (sql.length() > 0)
                sql.append(" ").append(links.get(i)).append(" ");
            sql.append(text);
        }
        return sql.toString();
    }
}
