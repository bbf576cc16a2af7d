/*
 * Signs the same user in on two clients and checks that the online-user monitor lists both
 * sessions. It then ends the earlier session, confirms that client is turned away, and checks that
 * ending it again reports it as already offline.
 */
package site.obvoro.admin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmCurrentUserTest extends WebTestBase {

    @Test
    void listsBothSessionsOfAUserAndSignsOneOut() throws Exception {
        createUser("cur11", "pass123", "SysAdmin", false);
        // Old rows for cur11 are deleted first so that exactly two sessions show up.
        MysqlQuery.execute("delete from s_currentuser where UserCode_='cur11'", List.of());
        // A second instance of the test class acts as another client with its own sign-in.
        TFrmCurrentUserTest other = new TFrmCurrentUserTest();
        assertEquals(302, other.signIn("cur11", "pass123").statusCode());
        assertEquals(302, signIn("cur11", "pass123").statusCode());

        String today = new FastDate().toString();
        String list = get("TFrmCurrentUser?submit=search&Account_=cur11&Viability_=true&LoginFrom_=" + today + "&LoginTo_=" + today).body();
        List<String> tokens = new ArrayList<>();
        // The loginID tokens are collected from the kill links in page order.
        Matcher matcher = Pattern.compile("TFrmCurrentUser.killSession\\?loginID=(\\w+)").matcher(list);
        while (matcher.find())
            tokens.add(matcher.group(1));
        assertEquals(2, tokens.size(), list);
        assertTrue(list.contains("<td>cur11</td><td>测试cur11</td>"));

        // 先登录者（other）的令牌排在后面
        assertEquals(200, other.get("TFrmCurrentUser").statusCode());
        assertEquals(302, get("TFrmCurrentUser.killSession?loginID=" + tokens.get(1)).statusCode());
        assertTrue(get("TFrmCurrentUser").body().contains("成功下线"));
        // After its session is killed, the same client is redirected (302) instead of served.
        assertEquals(302, other.get("TFrmCurrentUser").statusCode());
        assertTrue(get("TFrmCurrentUser.killSession?loginID=" + tokens.get(1)).statusCode() == 302
                && get("TFrmCurrentUser").body().contains("此登录已下线"));
    }
}
