/*
 * Drives the customer support start form from start to finish as a signed-in user. A seeded
 * support agent is listed, and a start request with the wrong machine code is refused. A correct
 * request issues a temporary account with a six-digit password, and disabling support stops that
 * password from logging in. Each action's result is read from the next chooseCustomer or enable
 * page. The user log is checked last, newest row first.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmStartCustomerServiceTest extends WebTestBase {

    @Test
    void startsAndStopsSupportWithLogRows() throws Exception {
        // replace into keeps the seed repeatable, so a rerun overwrites the agent row instead of
        // failing on its key.
        MysqlQuery.execute("replace into s_cusservice (Code_,Name_,Email_,Tel_,MachineCode_,AppUser_,AppDate_)"
                + " values ('cs_i8','客服小八','80008','13800000008','M-i8','admin',now())", List.of());
        createUser("cussvc01", "pass123", "SysAdmin", false);
        signIn("cussvc01", "pass123");
        assertTrue(get("TFrmStartCustomerService").body().contains("TFrmStartCustomerService.chooseCustomer"));

        String list = get("TFrmStartCustomerService.chooseCustomer").body();
        assertTrue(list.contains("客服小八") && list.contains("machineCode=M-i8&amp;code=cs_i8"), list);

        // Machine code X does not match the seeded M-i8, so the action redirects back to the list
        // without starting support, and the error text shows on the next list page.
        String wrong = get("TFrmStartCustomerService.startCusService?machineCode=X&code=cs_i8&CLIENTID=w").headers()
                .firstValue("Location").orElse("");
        assertTrue(wrong.endsWith("TFrmStartCustomerService.chooseCustomer"), wrong);
        assertTrue(get("TFrmStartCustomerService.chooseCustomer").body().contains("客服 cs_i8 不存在或机器码不符"));

        get("TFrmStartCustomerService.startCusService?machineCode=M-i8&code=cs_i8");
        String done = get("TFrmStartCustomerService.chooseCustomer").body();
        // The password is six digits; the group is captured so the same password can be tried
        // again after support is disabled.
        Matcher password = Pattern.compile("客服帐号：000000SS，临时密码：(\\d{6})").matcher(done);
        assertTrue(password.find(), done);
        // A 302 means the temporary password logs in; after disabling, the same password gets 200,
        // the login page again.
        assertEquals(302, signIn("000000SS", password.group(1)).statusCode());
        signIn("cussvc01", "pass123");
        String enabled = get("TFrmStartCustomerService.enable").body();
        assertTrue(enabled.contains("000000SS") && enabled.contains("80008"), enabled);

        assertEquals(302, get("TFrmStartCustomerService.disable").statusCode());
        assertTrue(get("TFrmStartCustomerService.enable").body().contains("客服支援已经关闭"));
        // A second disable still redirects, but the enable page then reports that no support is
        // active.
        assertTrue(get("TFrmStartCustomerService.disable").statusCode() == 302
                && get("TFrmStartCustomerService.enable").body().contains("本帐套没有启用中的客服支援"));

        // Ordered by UID_ descending, the first row is the disable entry and the next one is the
        // enable entry.
        var logs = new ParamQuery("select Log_ from s_userlogs where AppUser_='cussvc01' order by UID_ desc").open();
        assertTrue(logs.getString("Log_").contains("关闭客服支援，帐号 000000SS"));
        logs.next();
        assertTrue(logs.getString("Log_").contains("启用客服支援：客服 客服小八（cs_i8）"));
        assertEquals(200, signIn("000000SS", password.group(1)).statusCode());
    }
}
