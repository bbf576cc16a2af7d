// Replacement of the cn.cerc web framework's class of the same name: a select built from add()
// pieces and by*() conditions; the condition values are bound as JDBC parameters.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;

public class BuildQuery {
    private final MysqlQuery query;
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public BuildQuery(IHandle handle) {
        this.query = new MysqlQuery(handle);
    }

    public BuildQuery add(String text, Object... args) {
        query.add(text, args);
        return this;
    }

    /** 条件：字段等于值 */
    public BuildQuery byField(String field, Object value) {
        conditions.add(field + "=?");
        values.add(value);
        return this;
    }

    /** 条件：各字段之一含有值 */
    public BuildQuery byLink(String[] fields, String value) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            items.add(field + " like ?");
            values.add("%" + value + "%");
        }
        conditions.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    /** 条件：一段 SQL */
    public BuildQuery byParam(String text) {
        conditions.add(text);
        return this;
    }

    public MysqlQuery open() {
        if (!conditions.isEmpty())
            query.add("where " + String.join(" and ", conditions));
        values.forEach(query::addParam);
        return query.open();
    }
}
