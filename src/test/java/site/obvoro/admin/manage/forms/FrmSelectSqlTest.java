/*
 * Checks the ad-hoc SQL query page. It answers selects, shows the database's error text, exports
 * the last result to Excel, and refuses updates, guarded tables and databases, selects without a
 * where clause and too many joins. Each test uses its own SysAdmin user.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmSelectSqlTest extends WebTestBase {

    /**
     * Posts one statement to the query page and returns the page it renders.
     */
    private String run(String sql) throws Exception {
        return postForm("FrmSelectSql", "sql_", sql, "submit", "search").body();
    }

    @Test
    void answersASelectAndShowsTheDatabaseMessageOfABadOne() throws Exception {
        createUser("sel11", "pass123", "SysAdmin", false);
        signIn("sel11", "pass123");

        String rows = run("select Code_, Name_ from s_userroles where CorpNo_='000000'");
        assertTrue(rows.contains("SysAdmin") && rows.contains("系统管理员"), rows);
        String none = run("select Code_, Name_ from s_userroles where Code_='NoSuchRole'");
        // A query with no rows still renders the column headers. (?s) lets .* match across line
        // breaks.
        assertTrue(none.matches("(?s).*<th[^>]*>Code_</th><th[^>]*>Name_</th>.*"), none);
        String limited = run("select Code_, Name_ from s_userroles where Code_='SysAdmin' limit 1");
        assertTrue(limited.contains("系统管理员") && !limited.contains("sql执行错误"), limited);
        // The unknown column makes the database error text appear after the page's own error
        // prefix. The statement is run twice, once for each check.
        assertTrue(run("select Code_, Nme_ from s_userroles where CorpNo_='000000'").contains("sql执行错误：")
                && run("select Code_, Nme_ from s_userroles where CorpNo_='000000'").contains("Unknown column 'Nme_'"));

        // The export is sent through the raw client so that the Excel file arrives as bytes. It is
        // produced from the query last run in this session.
        HttpResponse<byte[]> excel = client.send(HttpRequest.newBuilder(uri("FrmSelectSql.exportExcel")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Everything after ';' in the content type, such as a charset, is dropped before
        // comparing.
        assertEquals("application/msexcel", excel.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(excel.body().length > 0);
    }

    @Test
    void refusesUpdatesAndGuardedTables() throws Exception {
        createUser("sel12", "pass123", "SysAdmin", false);
        signIn("sel12", "pass123");
        assertTrue(run("update s_userroles set Name_='x' where Code_='SysAdmin'").contains("禁止对数据库进行更新"));
        assertTrue(run("select Code_ from s_userinfo where CorpNo_='000000'").contains("禁止查询 s_userinfo 表"));
        assertTrue(run("select Code_ from mysql.user where 1=1").contains("禁止查询 mysql 库"));
        assertTrue(run("select Code_ from s_userroles").contains("请加上where条件进行查询"));
        // This select joins four tables, three joins in all, which exceeds the stated limit of
        // two.
        assertTrue(run("select a.Code_ from s_userroles a join s_roleaccess b join s_menus c join s_role_menu d where 1=1")
                .contains("请减少join的次数 最多 join 2次"));
    }
}
