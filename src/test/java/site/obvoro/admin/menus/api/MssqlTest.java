/*
 * Tests the Mssql service, which runs a caller's select and saves an edited result back by primary
 * key. Each test signs in as admin first. The save test seeds three departments under a test corp
 * and fetches them through Mssql.select. It renames one row, drops two, adds one, posts the whole
 * body with primaryKey Code_, and checks that the table now matches the posted rows.
 */
package site.obvoro.admin.menus.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class MssqlTest extends WebTestBase {
    /**
     * The test corp code keeps these rows apart from real departments, and ordering by Code_ fixes
     * the row order that the removals and the final string depend on.
     */
    private static final String SELECT = "select * from s_dept where CorpNo_='T17MS' order by Code_";

    private JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @BeforeEach
    void signInAsAdmin() throws Exception {
        signIn("admin", "admin123");
    }

    @Test
    void saveDeletesUpdatesAndInsertsByKey() throws Exception {
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("delete from s_dept where CorpNo_='T17MS'");
            st.executeUpdate("insert into s_dept (CorpNo_,Code_,Name_) values ('T17MS','D1','一部'),('T17MS','D2','二部'),('T17MS','D3','三部')");
        }
        JsonObject rows = json(post("Mssql.select", "{\"head\":{\"sqlText\":\"" + SELECT + "\"}}").body());
        assertEquals(3, rows.getAsJsonObject("data").getAsJsonArray("body").size());

        com.google.gson.JsonArray body = rows.getAsJsonObject("data").getAsJsonArray("body");
        body.get(0).getAsJsonObject().addProperty("Name_", "研发部");
        // Index 2 is removed before index 1 so both indices stay valid; removing 1 first would
        // shift D3 into index 1 and leave D2 behind.
        body.remove(2);
        body.remove(1);
        // Disable_ true is stored as 1, which the final check reads back with getInt.
        JsonObject added = json("{\"CorpNo_\":\"T17MS\",\"Code_\":\"D4\",\"Name_\":\"四部\",\"Disable_\":true}");
        body.add(added);
        // The save repeats the same select with primaryKey Code_. The expected result is D1
        // renamed, D2 and D3 gone and D4 added, which shows that rows missing from the posted body
        // are deleted.
        JsonObject dataIn = json("{\"head\":{\"sqlText\":\"" + SELECT + "\",\"primaryKey\":\"Code_\"}}");
        dataIn.add("body", body);
        JsonObject out = json(post("Mssql.save", dataIn.toString()).body());
        assertTrue(out.get("result").getAsBoolean(), out.toString());

        StringBuilder saved = new StringBuilder();
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(SELECT)) {
            while (rs.next())
                saved.append(rs.getString("Code_")).append(rs.getString("Name_")).append(rs.getInt("Disable_")).append(";");
        }
        // Each row is written as Code_, Name_ and Disable_ followed by a semicolon, for example
        // D1, 研发部 and 0 give "D1研发部0;".
        assertEquals("D1研发部0;D4四部1;", saved.toString());
    }

    @Test
    void saveInsertsIntoAnEmptyResult() throws Exception {
        // Clearing the corp first makes the select return nothing, so the save has to insert
        // starting from an empty result.
        new ParamQuery("delete from s_dept where CorpNo_='T24MS'").execute();
        JsonObject out = json(post("Mssql.save", "{\"head\":{\"sqlText\":\"select * from s_dept where CorpNo_='T24MS'\","
                + "\"primaryKey\":\"Code_\"},\"body\":[{\"CorpNo_\":\"T24MS\",\"Code_\":\"E1\",\"Name_\":\"新部\",\"Disable_\":false}]}").body());
        assertTrue(out.get("result").getAsBoolean(), out.toString());
        assertEquals("新部", new ParamQuery("select Name_ from s_dept where CorpNo_='T24MS' and Code_='E1'").open().getString("Name_"));
    }

    @Test
    void emptySqlTextIsRefused() throws Exception {
        JsonObject out = json(post("Mssql.select", "{\"head\":{\"sqlText\":\"\"}}").body());
        assertFalse(out.get("result").getAsBoolean());
        assertEquals("sqlText 不允许为空", out.get("message").getAsString());
    }
}
