// Part of the replacement of the cn.cerc web framework: JDBC connections to the MariaDB that the
// settings name (mysql.url, mysql.username, mysql.password).
package cn.cerc.db.mysql;

import cn.cerc.db.core.ServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MysqlServer {

    public static Connection getConnection() throws SQLException {
        ServerConfig config = ServerConfig.getInstance();
        return DriverManager.getConnection(config.getProperty("mysql.url"), config.getProperty("mysql.username"),
                config.getProperty("mysql.password"));
    }
}
