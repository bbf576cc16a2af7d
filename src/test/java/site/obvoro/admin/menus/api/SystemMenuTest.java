/*
 * Covers adding and looking up menus through SystemMenu, the NetBookInfo user list, and
 * DelphiReportData, which runs a named service as the user that a token belongs to. Menu codes and
 * trade numbers include part of the nanosecond clock, so each run works on fresh rows. Tests that
 * need an Accept header build the request on the shared client themselves instead of calling post.
 * The last test checks that a made-up token is refused and that no pay record is written.
 */
package site.obvoro.admin.menus.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class SystemMenuTest extends WebTestBase {

    private JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    void appendMenuThenGetMenuInfoWithAccess() throws Exception {
        // The nanosecond clock modulo one million gives up to six digits, for example T17M123456.
        String code = "T17M" + System.nanoTime() % 1000000L;
        try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            // replace into grants SysAdmin Execute and Append on t17.proc, so the menu's append
            // flag reads 1 while its delete flag stays 0.
            st.executeUpdate("replace into s_roleaccess (RoleCode_,ProcCode_,Execute_,Append_) values ('SysAdmin','t17.proc',1,1)");
        }
        signIn("admin", "admin123");
        JsonObject saved = json(post("SystemMenu.appendMenu", "{\"head\":{\"code\":\"" + code
                + "\",\"name\":\"测试菜单\",\"parent\":\"TBase\",\"custom\":true,\"hide\":false,"
                + "\"permission\":\"t17.proc\",\"platform\":\"general\"}}").body());
        assertEquals("保存成功", saved.get("message").getAsString());

        JsonObject out = json(post("SystemMenu.getMenuInfo", "{\"head\":{\"menuCode\":\"" + code + "\"}}").body());
        assertTrue(out.get("result").getAsBoolean());
        JsonObject head = out.getAsJsonObject("data").getAsJsonObject("head");
        assertEquals("测试菜单", head.get("name").getAsString());
        assertTrue(head.get("custom").getAsBoolean());
        assertEquals("general", head.get("platform").getAsString());
        assertEquals("t17.proc", head.get("permission").getAsString());
        assertEquals(1, head.get("append").getAsInt());
        assertEquals(0, head.get("delete").getAsInt());

        // A second append with the same code is refused even though the name and the other fields
        // differ.
        JsonObject again = json(post("SystemMenu.appendMenu", "{\"head\":{\"code\":\"" + code
                + "\",\"name\":\"改名菜单\",\"permission\":\"t17.proc\"}}").body());
        assertEquals("当前菜单代码已存在", again.get("message").getAsString());
    }

    @Test
    void missingMenuAnswersItsMessage() throws Exception {
        signIn("admin", "admin123");
        // This request asks for application/json in the Accept header and expects the
        // unregistered-menu error as a JSON message.
        String body = client.send(HttpRequest.newBuilder(uri("SystemMenu.getMenuInfo")).header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"menuCode\":\"T17None\"}}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("菜单 T17None 没有注册", json(body).get("message").getAsString());
        // An empty head has no menuCode and is refused with the menuCode-required message.
        JsonObject empty = json(post("SystemMenu.getMenuInfo", "{\"head\":{}}").body());
        assertFalse(empty.get("result").getAsBoolean());
        assertEquals("menuCode 不允许为空", empty.get("message").getAsString());
    }

    @Test
    void netBookInfoListsCorpUsers() throws Exception {
        signIn("admin", "admin123");
        JsonObject out = json(post("NetBookInfo.getUserList", "{\"head\":{}}").body());
        assertTrue(out.get("result").getAsBoolean());
        assertTrue(out.getAsJsonObject("data").getAsJsonArray("body").toString().contains("\"userCode\":\"admin\""));
    }

    @Test
    void delphiReportDataRunsTheServiceAsTheTokensUser() throws Exception {
        createUser("drd17", "pass123", "SysAdmin", false);
        // Unlike Login.getToken, getToken_old answers with a token in data.head for a valid user
        // code and password.
        JsonObject login = json(post("Login.getToken_old", "{\"head\":{\"userCode\":\"drd17\",\"password\":\"pass123\","
                + "\"device\":\"windows\"}}").body());
        String token = login.getAsJsonObject("data").getAsJsonObject("head").get("token").getAsString();
        // The token belongs to drd17, so the service answers with that user's name, 测试 followed by
        // the code, as createUser sets it.
        JsonObject out = json(post("DelphiReportData", "{\"head\":{\"service\":\"TAppCurrentUser.userloginDetailv2\",\"token\":\""
                + token + "\",\"UserCode_\":\"drd17\",\"Device_\":\"windows\"}}").body());
        assertTrue(out.get("result").getAsBoolean(), out.toString());
        assertTrue(out.getAsJsonObject("data").getAsJsonArray("body").toString().contains("\"UserName_\":\"测试drd17\""), out.toString());
        // drd17 never signs in here; the token alone, passed as sid in the query, must let the
        // menu lookup succeed.
        JsonObject menu = json(new SystemMenuTest().post("SystemMenu.getMenuInfo?sid=" + token, "{\"head\":{\"menuCode\":\"Admin\"}}").body());
        assertTrue(menu.get("result").getAsBoolean(), menu.toString());
    }

    @Test
    void delphiReportDataRefusesMadeUpToken() throws Exception {
        // The trade number comes from the full nanosecond clock, and the final query looks for a
        // pay record whose remark ends with it.
        String trade = "T24" + System.nanoTime();
        String body = client.send(HttpRequest.newBuilder(uri("DelphiReportData")).header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"service\":\"TAppPay.append\",\"token\":\"anything\","
                        + "\"CorpNo_\":\"000000\",\"TradeNo_\":\"" + trade + "\",\"PayMoney_\":\"999\"}}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("令牌无效或已失效，请重新登录", json(body).get("message").getAsString());
        // eof on the opened query means no pay record was written for the refused call.
        assertTrue(new ParamQuery("select 1 from s_pay_record where Remark_ like ?", "%" + trade).open().eof());
    }
}
