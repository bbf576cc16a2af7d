/*
 * Gives mailRole the base.account.update right and signs in as a user of that role. On the mail
 * subscription page, UserLogin can be saved and is then shown as checked, while saving BookExpire
 * is refused with a no-permission message.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmAutoMailTest extends WebTestBase {

    @Test
    void theChosenSubscriptionIsSavedAndShownAgainAndAForbiddenOneIsRefused() throws Exception {
        createUser("mail01", "pass123", "mailRole", false);
        MysqlQuery.execute("insert ignore into s_roleaccess (RoleCode_,ProcCode_,Execute_) values ('mailRole','base.account.update',1)",
                List.of());
        MysqlQuery.execute("delete from s_mail_subscribe where UserCode_='mail01'", List.of());
        signIn("mail01", "pass123");
        String page = get("TFrmAutoMail").body();
        // Before any save, the page already shows an insufficient-rights note but still offers
        // UserLogin, with nothing checked because the user's subscriptions were just deleted.
        assertTrue(page.contains("权限不足") && page.contains("value='UserLogin'") && !page.contains("checked='checked'"), page);

        postForm("TFrmAutoMail.save", "project", "UserLogin");
        page = get("TFrmAutoMail").body();
        assertTrue(page.contains("保存成功") && page.contains("value='UserLogin' id='checked2'checked='checked'"), page);

        postForm("TFrmAutoMail.save", "project", "BookExpire");
        assertTrue(get("TFrmAutoMail").body().contains("您没有订阅 BookExpire 的权限"));
    }
}
