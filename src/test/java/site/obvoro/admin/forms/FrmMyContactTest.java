/*
 * Tests the personal contacts form. One test checks the React mount points, adds a contact after a
 * required-field failure, edits it and deletes it. The other gives the same person a second
 * account in another corporation and follows the switch link to enter it. Modify and delete are
 * called without an id, so they act on the contact the server remembers from the previous step.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmMyContactTest extends WebTestBase {

    /**
     * Fails unless the reply is a redirect; returns "" if Location is missing.
     */
    private String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void addsChangesAndDeletesAContact() throws Exception {
        createUser("contact01", "pass123", "SysAdmin", false);
        signIn("contact01", "pass123");
        String page = get("FrmMyContact").body();
        assertTrue(page.contains("data-react=\"FrmMyContact\"") && page.contains("contact01"), page);
        String details = get("FrmMyContact.AllDetails?searchType=1").body();
        assertTrue(details.contains("data-react=\"FrmMyContactDetail\"") && details.contains("searchType"), details);
        assertTrue(get("FrmMyContact.append").body().contains("name=\"contact_\""));

        // Without contact_ the add is refused with the phone-required message.
        String missing = postForm("FrmMyContact.append", "opera", "append", "name_", "老王", "user_code_", "wang").body();
        assertTrue(missing.contains("联系电话 不允许为空"), missing);
        // A valid add redirects to the modify page for the new contact.
        assertTrue(location(postForm("FrmMyContact.append", "opera", "append", "name_", "老王", "contact_", "13900000008",
                "user_code_", "wang", "type_", "1")).endsWith("FrmMyContact.modify"));
        String edit = get("FrmMyContact.modify").body();
        assertTrue(edit.contains("新增联系人成功！") && edit.contains("value=\"13900000008\""), edit);

        postForm("FrmMyContact.modify", "opera", "modify", "name_", "王经理", "contact_", "13900000009", "type_", "2");
        edit = get("FrmMyContact.modify").body();
        assertTrue(edit.contains("保存成功！") && edit.contains("value=\"王经理\"") && edit.contains("value=\"13900000009\""), edit);

        // Delete with no id removes the current contact and returns to the list.
        assertTrue(location(get("FrmMyContact.delete")).endsWith("/forms/FrmMyContact"));
        // The remembered contact is gone, so the modify page reports it does not exist.
        assertTrue(get("FrmMyContact.modify").body().contains("不存在"));
        assertEquals(200, get("FrmMyContact?device=gps").statusCode());
    }

    @Test
    void switchesToAnotherAccountOfTheSamePerson() throws Exception {
        createUser("switch01", "pass123", "SysAdmin", false);
        MysqlQuery.execute("replace into s_ourinfo (CorpNo_,ShortName_,Name_,Status_,Original_) values ('i8corp','八号公司','八号公司',1,4)", List.of());
        // Copies switch01's password, role and ID_ into an account in i8corp, so both accounts
        // belong to the same person.
        MysqlQuery.execute("replace into s_userinfo (CorpNo_,Code_,Name_,Password_,RoleCode_,Enabled_,ID_)"
                + " select 'i8corp','switch02','测试switch02',Password_,RoleCode_,1,ID_ from s_userinfo where Code_='switch01'", List.of());
        signIn("switch01", "pass123");
        String page = get("FrmMyContact?CLIENTID=i8device").body();
        // Captures the whole switch link up to its closing quote.
        Matcher link = Pattern.compile("FrmMyContact\\.enterSystem\\?[^\"]+").matcher(page);
        assertTrue(link.find() && page.contains(">八号公司</a>"), page);

        // The link is HTML-escaped in the page, so &amp; is turned back into & before requesting
        // it.
        String target = location(get(link.group().replace("&amp;", "&")));
        // Entering the other account redirects under that corporation's path with a new session
        // id.
        assertTrue(target.contains("/i8corp-fpl/FrmMyContact?sid="), target);
        assertTrue(get("FrmMyContact").body().contains("<div>八号公司</div>"));
    }
}
