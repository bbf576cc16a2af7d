// Replacement of the cn.cerc web framework's class of the same name: a data set on Microsoft SQL Server,
// which is outside; it runs its SQL on the JDBC connection that the setting mssql.url names (with
// mssql.username and mssql.password), by default the program's own MariaDB (mysql.*).
package cn.cerc.db.mssql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MssqlQuery extends MysqlQuery {
    private static final long serialVersionUID = 1L;

    public MssqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    protected Connection getConnection() throws SQLException {
        ServerConfig config = ServerConfig.getInstance();
        return DriverManager.getConnection(config.getProperty("mssql.url", config.getProperty("mysql.url")),
                config.getProperty("mssql.username", config.getProperty("mysql.username")),
                config.getProperty("mssql.password", config.getProperty("mysql.password")));
    }
}
