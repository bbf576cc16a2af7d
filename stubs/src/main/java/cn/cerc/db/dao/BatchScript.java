// Replacement of the cn.cerc web framework's class of the same name: SQL statements run one after another.
package cn.cerc.db.dao;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;

public class BatchScript {
    private final List<String> items = new ArrayList<>();

    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String sql) {
        items.add(sql);
        return this;
    }

    public void exec() {
        for (String sql : items)
            MysqlQuery.execute(sql, List.of());
    }
}
