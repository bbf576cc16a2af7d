/*
 * Starts the application. start initializes the application, runs the schema and data SQL scripts,
 * registers the XML menu, mounts the form and file servlets on Jetty and starts the server, and
 * only then starts the queue consumer and the background timers. main reads server.port (8080 by
 * default) and blocks until the server stops.
 */
package site.obvoro.start;

import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import outside.oss.OssFileServlet;

import site.obvoro.common.core.FormXmlMenu;
import site.obvoro.common.task.AutoAsyncService;
import site.obvoro.common.task.IssueCheckTimer;

/**
 * 程序入口：读取 application.properties，建立 Spring 上下文，建立数据库表，在设定的端口启动 Jetty，
 * 由 /forms/&lt;FormId&gt;[.&lt;funcId&gt;] 调用各表单
 */
public class Main {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(ServerConfig.getInstance().getProperty("server.port", "8080"));
        start(port).join();
    }

    /** 启动程序，port 为 0 时取任一空闲端口 */
    public static Server start(int port) throws Exception {
        // This runs first because the getBean calls below depend on the application being
        // initialized.
        Application.init();
        applySql("/db/schema.sql");
        // data.sql runs after schema.sql so that its statements can use the tables the schema
        // creates.
        applySql("/db/data.sql");
        FormXmlMenu.register();
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        String forms = Application.getBean(IAppConfig.class).getFormsPath();
        context.addServlet(new ServletHolder(new FormServlet()), "/" + forms + "/*");
        // 帐套站点的链接 /<帐套>-<版本>/<FormId>（如导出链接）同样交给表单
        context.addServlet(new ServletHolder(new FormServlet()), "/*");
        // The oss.host setting is used unchanged as the path prefix for file requests.
        context.addServlet(new ServletHolder(new OssFileServlet()), ServerConfig.getInstance().getProperty("oss.host") + "/*");
        server.setHandler(context);
        server.start();
        // The consumer and the timers start only after server.start returns, so they begin once
        // the HTTP side is listening.
        AbstractObjectQueue.startConsumer();
        AutoAsyncService.start();
        IssueCheckTimer.start();
        return server;
    }

    /** 执行资源中的 SQL 脚本，语句以行末的分号分隔 */
    private static void applySql(String resource) throws IOException, SQLException {
        String script;
        try (InputStream in = Main.class.getResourceAsStream(resource)) {
            // A missing resource is skipped with no error, so either script may be absent.
            if (in == null)
                return;
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            // Splits on a semicolon followed by optional whitespace and then a line break or the
            // end of the text; for example, "a;\nb;" gives a and b. A semicolon in the middle of a
            // line does not split.
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                // Pieces that contain only whitespace are not sent to the database.
                if (!sql.isBlank())
                    st.execute(sql);
            }
        }
    }
}
