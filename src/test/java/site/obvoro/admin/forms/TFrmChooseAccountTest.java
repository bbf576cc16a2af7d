/*
 * Checks switching between corps that share one login ID. Two users in different corps get the
 * same ID_, and the first signs in, finds the other's enter link and follows it. It lands in the
 * second corp's site, which the logout page confirms through its corp code.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmChooseAccountTest extends WebTestBase {

    @Test
    void listsTheCorpsOfTheAccountAndSwitchesToOne() throws Exception {
        new ParamQuery("replace into s_ourinfo (CorpNo_,ShortName_,Name_,Status_) values ('000716','切换帐套','切换帐套公司',1)").execute();
        createUser("000000716", "pass123", "SysAdmin", false);
        createUser("000716001", "pass123", "SysAdmin", false);
        // The shared ID_ is what ties the second user to the first, so it appears in the account
        // list.
        new ParamQuery("update s_userinfo set ID_='acc716' where Code_ in ('000000716','000716001')").execute();
        new ParamQuery("update s_userinfo set CorpNo_='000716' where Code_='000716001'").execute();
        signIn("000000716", "pass123");

        String page = get("TFrmChooseAccount").body();
        assertTrue(page.contains("切换帐套") && page.contains("000716001"), page);
        // Matches the link up to its closing quote, keeping any further HTML-escaped &amp;
        // parameters.
        Matcher link = Pattern.compile("TFrmChooseAccount\\.enterSystem\\?code=000716001[^\"&]*(&amp;[^\"&]*)*").matcher(page);
        assertTrue(link.find(), page);
        // The escaped &amp; must be turned back into & before the link is requested.
        HttpResponse<String> entered = get(link.group().replace("&amp;", "&"));
        assertEquals(302, entered.statusCode(), entered.body());
        // The redirect points under the chosen corp's 000716 path prefix.
        assertTrue(entered.headers().firstValue("Location").orElse("").contains("/000716-csp/WebDefault"));
        assertTrue(get("TFrmLogout").body().contains("<span>企业代码：</span>000716"));
    }
}
