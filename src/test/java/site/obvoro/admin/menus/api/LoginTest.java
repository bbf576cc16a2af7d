/*
 * Calls the Login service endpoints and reads their JSON replies: the health message, the retired
 * getToken, and saveComputerConfig. The rows that saveComputerConfig writes are counted straight
 * from s_user_computer_info over JDBC. None of these calls signs in first.
 */
package site.obvoro.admin.menus.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class LoginTest extends WebTestBase {

    /**
     * The body must be a JSON object; getAsJsonObject throws if it is anything else.
     */
    private JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    void executeAnswersSystemRunning() throws Exception {
        JsonObject out = json(get("Login").body());
        assertTrue(out.get("result").getAsBoolean());
        // The message ends with a timestamp in yyyy-MM-dd HH:mm:ss form, so it is checked by
        // pattern because its value changes on every call.
        assertTrue(out.get("message").getAsString().matches("系统运行正常 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void getTokenIsStopped() throws Exception {
        JsonObject out = json(get("Login.getToken").body());
        assertFalse(out.get("result").getAsBoolean());
        assertEquals("当前版本已停用，请联系客服升级", out.get("message").getAsString());
    }

    @Test
    void saveComputerConfigWritesRow() throws Exception {
        // Taking the nanosecond clock modulo one billion gives at most nine digits after the u, so
        // rows from other runs do not enter the count.
        String user = "u" + System.nanoTime() % 1000000000L;
        String body = "{\"head\":{\"CorpNo_\":\"100001\",\"UserCode_\":\"" + user
                + "\",\"CPU_\":\"i5\",\"RAM_\":\"16G\",\"OS_\":\"Windows 10\",\"Resolution_\":\"1920*1080\",\"Scale_\":1.25}}";
        JsonObject out = json(post("Login.saveComputerConfig", body).body());
        assertTrue(out.get("result").getAsBoolean());
        assertEquals("保存成功！", out.get("message").getAsString());
        assertEquals(1, countRows(user));

        // Leaving out CorpNo_ is refused with the corp-required message, and the count stays at 1,
        // so a failed save writes no row.
        JsonObject fail = json(post("Login.saveComputerConfig", "{\"head\":{\"UserCode_\":\"" + user + "\"}}").body());
        assertFalse(fail.get("result").getAsBoolean());
        assertEquals("公司别不允许为空", fail.get("message").getAsString());
        assertEquals(1, countRows(user));
    }

    @Test
    void saveComputerConfigNeedsUserAndDataIn() throws Exception {
        assertEquals("用户帐号不允许为空",
                json(post("Login.saveComputerConfig", "{\"head\":{\"CorpNo_\":\"100001\"}}").body()).get("message").getAsString());
        // An empty body reaches the service with no dataIn at all, and that case has its own
        // message.
        assertEquals("dataIn 不允许为空", json(post("Login.saveComputerConfig", "").body()).get("message").getAsString());
    }

    /**
     * Only rows with the CPU and scale sent above are counted, so a row saved with other values
     * would not count.
     */
    private int countRows(String user) throws Exception {
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "select count(*) from s_user_computer_info where UserCode_=? and CPU_='i5' and Scale_=1.25")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
