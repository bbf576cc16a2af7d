// Part of the replacement of the cn.cerc web framework: JDBC connections to the MariaDB that the
// settings name (mysql.url, mysql.username, mysql.password); inside a Transaction of this thread,
// the transaction's connection (closing it there leaves it open).
package cn.cerc.db.mysql;

import cn.cerc.db.core.ServerConfig;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MysqlServer {
    static final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public static Connection getConnection() throws SQLException {
        Connection conn = transaction.get();
        if (conn != null)
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                    (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(conn, args));
        return open();
    }

    static Connection open() throws SQLException {
        ServerConfig config = ServerConfig.getInstance();
        return DriverManager.getConnection(config.getProperty("mysql.url"), config.getProperty("mysql.username"),
                config.getProperty("mysql.password"));
    }
}
