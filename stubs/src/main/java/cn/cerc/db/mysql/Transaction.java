// Replacement of the cn.cerc web framework's class of the same name: a database transaction of this thread;
// what is not committed before close is rolled back.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

import java.sql.Connection;
import java.sql.SQLException;

public class Transaction implements AutoCloseable {
    private final Connection conn;

    public Transaction(IHandle handle) {
        try {
            conn = MysqlServer.open();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        MysqlServer.transaction.set(conn);
    }

    public void commit() {
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        MysqlServer.transaction.remove();
        try {
            conn.rollback();
            conn.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
