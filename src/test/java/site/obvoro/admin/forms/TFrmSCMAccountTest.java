/*
 * Drives the account management pages as admin. Each test creates accounts through the append
 * helper, then checks enabling, locking after wrong passwords, log counts, data and permission
 * changes, custom roles, proxies, copying and the Excel export. Results are read back from
 * s_userinfo and related tables. Many calls pass no userCode and act on the account picked by the
 * last allSet or modify visit, so the order of requests inside a test matters. Signing in as
 * another account replaces the admin session, which is why admin signs in again afterwards.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.admin.my.forms.TSchSendMessageTest;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.excel.ExcelFielEntity;
import site.obvoro.start.WebTestBase;

class TFrmSCMAccountTest extends WebTestBase {

    @BeforeEach
    void signInAdmin() throws Exception {
        signIn("admin", "admin123");
    }

    /** 增加帐号，返回其帐号 */
    private String append(String name) throws Exception {
        // A successful append redirects to modifyData with the new code, which starts with 000000;
        // the code is cut from after code= to the end of Location, so code=000000123 gives
        // 000000123.
        HttpResponse<String> res = postForm("TFrmSCMAccount.append", "opera", "append", "RoleCode_", "SysAdmin", "Name_", name,
                "Mobile_", "13900000000", "AccountType_", "0", "AutoExitTime_", "30");
        String location = res.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmSCMAccount.modifyData?code=000000"), location);
        return location.substring(location.indexOf("code=") + 5);
    }

    /**
     * Opens the whole s_userinfo row for a code; an unknown code gives an empty DataSet, which the
     * final delete check relies on.
     */
    private static DataSet user(String code) {
        return new ParamQuery("select * from s_userinfo where Code_=?", code).open();
    }

    @Test
    void appendedAccountSignsInUntilStopped() throws Exception {
        // The nanoTime suffix, below 100000, keeps the name distinct between runs.
        String code = append("帐号甲" + System.nanoTime() % 100000);
        assertTrue(postForm("TFrmSCMAccount.append", "opera", "append", "RoleCode_", "SysAdmin", "Name_", "").body()
                .contains("请输入员工姓名"));
        assertTrue(get("TFrmSCMAccount?SearchText_=" + code).body().contains(code));

        // New accounts sign in with the password 123456, and a successful sign-in answers 302.
        assertEquals(302, signIn(code, "123456").statusCode());
        // Signing in as the new account replaced the admin session, so admin signs in again before
        // the next admin call.
        signIn("admin", "admin123");
        get("TFrmSCMAccount.updateUsed?code=" + code + "&enabled=0");
        assertEquals(0, user(code).getInt("Enabled_"));
        assertTrue(signIn(code, "123456").body().contains("已被停用"));
        signIn("admin", "admin123");
        get("TFrmSCMAccount.updateUsed?code=" + code + "&enabled=1");
        assertEquals(302, signIn(code, "123456").statusCode());
        signIn("admin", "admin123");

        // VerifyTimes_ 6 matches the count that locks an account in the next test; the bad
        // Password_ is there for the reset below to replace.
        new ParamQuery("update s_userinfo set Password_='x',VerifyTimes_=6 where Code_=?", code).execute();
        get("TFrmSCMAccount.unlock?code=" + code);
        assertEquals(0, user(code).getInt("VerifyTimes_"));
        get("TFrmSCMAccount.updatePassword?code=" + code);
        // The reset message shows on the next allSet page for that account.
        assertTrue(get("TFrmSCMAccount.allSet?userCode=" + code).body().contains("密码已被重置为 123456"));
        get("TFrmSCMAccount.resign?code=" + code);
        // Resign disables the account and blanks its mobile; the row stays until delete removes
        // it.
        assertEquals(0, user(code).getInt("Enabled_"));
        assertEquals("", user(code).getString("Mobile_"));
        get("TFrmSCMAccount.delete?code=" + code);
        assertTrue(user(code).eof());
    }

    @Test
    void sixWrongPasswordsLockTheAccountUntilUnlocked() throws Exception {
        String code = append("锁定帐号");
        // Five wrong tries each report a wrong password; the sixth locks the account, and after
        // that even the right password is refused.
        for (int i = 1; i < 6; i++)
            assertTrue(signIn(code, "wrong").body().contains("您的登录密码错误"));
        assertTrue(signIn(code, "wrong").body().contains("您已连续 6 次输入错误的密码，帐号已被锁定"));
        assertTrue(signIn(code, "123456").body().contains("已被锁定"));
        // The locked account's attempts replaced the admin session.
        signIn("admin", "admin123");
        get("TFrmSCMAccount.unlock?code=" + code);
        assertEquals(302, signIn(code, "123456").statusCode());
    }

    @Test
    void logCardCountsTheLastWeeksMenusExportsAndPrints() throws Exception {
        String code = append("日志帐号");
        // Menu logs dated 0, 1 and 9 days back; the card counts 2, so the 9-day-old log falls
        // outside its window.
        for (int days : new int[] { 0, 1, 9 })
            new ParamQuery("insert into s_menu_logs (corp_no_,user_code_,log_,exec_date_) values ('000000',?,'菜单',now()-interval ? day)",
                    code, days).execute();
        // Log types 1, 2 and 2 are expected to show as counts of 1 and 2 on the card.
        for (int type : new int[] { 1, 2, 2 })
            new ParamQuery("insert into s_userlogs (CorpNo_,AppUser_,Type_,Log_,AppDate_) values ('000000',?,?,'日志',now())", code,
                    type).execute();
        String page = get("TFrmSCMAccount.allSet?userCode=" + code).body();
        assertTrue(page.contains("searchMenuLogs?userCode=" + code + "\">2</a>") && page.contains("userCode=" + code + "\">1</a> 次；")
                && page.contains("userCode=" + code + "\">2</a> 次；"), page);
    }

    @Test
    void modifiesDataOptionsAndAuthorisations() throws Exception {
        String code = append("帐号乙");
        // The code comes in the query string and the fields in the form; a second modify with an
        // empty name is refused.
        postForm("TFrmSCMAccount.modifyData?code=" + code, "opera", "modify", "Name_", "帐号乙改", "Remark_", "备注", "AutoExitTime_", "45");
        assertEquals("帐号乙改", user(code).getString("Name_"));
        assertEquals(45, user(code).getInt("AutoExitTime_"));
        assertTrue(postForm("TFrmSCMAccount.modifyData?code=" + code, "opera", "modify", "Name_", "").body().contains("请输入员工姓名"));

        get("TFrmSCMAccount.modifyKeyInformation?userCode=" + code);
        get("TFrmSCMAccount.modify?code=ShowInUP&opera=save&showInUpOutUp=0");
        // modifyKeyInformation picks the account, and the modify with code ShowInUP and
        // showInUpOutUp 0 sets the purchase-price option that allSet then reports as not allowed.
        assertTrue(get("TFrmSCMAccount.allSet?userCode=" + code).body().contains("进货价权限：不允许查看"));

        // Seeds one device M1 for the account, so setSecurityLevel lists it and its deletion can
        // be checked.
        new ParamQuery("replace into s_device_verify (CorpNo_,UserCode_,MachineCode_,VerifyCode_,Used_) values ('000000',?,'M1','123456',1)",
                code).execute();
        assertTrue(get("TFrmSCMAccount.setSecurityLevel?code=" + code).body().contains("M1"));
        get("TFrmSCMAccount.securityLevelDelete?userCode=" + code + "&machineCode=M1");
        // The deletion message shows on the next visit without parameters.
        assertTrue(get("TFrmSCMAccount.setSecurityLevel").body().contains("该验证码已被删除！"));

        get("TFrmSCMAccount.setContactObject?userCode=" + code + "&PCode=0000");
        get("TFrmSCMAccount.authorize?code=0000");
        // PCode and authorize code 0000 are reported as all objects, and deleteAuthorize sets the
        // card back to none.
        assertTrue(get("TFrmSCMAccount.setContactObject?PCode=0000").body().contains("您已成功授权该对象！"));
        assertTrue(get("TFrmSCMAccount.allSet?userCode=" + code).body().contains("已授权对象：所有对象"));
        get("TFrmSCMAccount.deleteAuthorize?code=0000");
        assertTrue(get("TFrmSCMAccount.allSet?userCode=" + code).body().contains("已授权对象：无"));

        get("TFrmSCMAccount.modifyHistoryAccess?code=" + code);
        // modifyHistoryAccess hands the account to TFrmAccountSet2, which names it with its
        // changed name.
        assertTrue(get("TFrmAccountSet2").body().contains("设置对象：帐号乙改(" + code + ")"));
    }

    @Test
    void customRolePermissionsProxyAndCopy() throws Exception {
        // Seeds a permission and a menu on it so the custom role has something to grant; replace
        // keeps reruns from failing on duplicates.
        new ParamQuery("replace into SysProc (Code_,Name_,Group_) values ('test.scm.proc','测试权限','测试组')").execute();
        new ParamQuery("replace into s_menus (Code_,Name_,ProcCode_,Status_) values ('FrmTestScm','测试菜单','test.scm.proc',1)").execute();
        String code = append("帐号丙");
        String other = append("帐号丁");
        get("TFrmSCMAccount.allSet?userCode=" + code);
        get("TFrmSCMAccount.changeToDiy");
        // changeToDiy acts on the account picked by allSet, sets DiyRole_ and makes its role code
        // equal to its own account code.
        assertTrue(user(code).getBoolean("DiyRole_"));
        assertEquals(code, user(code).getString("RoleCode_"));

        assertTrue(get("TFrmSCMAccount.modifySysFunction").body().contains("测试权限"));
        get("TFrmSCMAccount.modifySysFunction?submit=1&execute=test.scm.proc&append=test.scm.proc");
        // The grant listed the proc under execute and append but not delete, which the row shows
        // as 1, true and false.
        DataSet access = new ParamQuery("select * from s_roleaccess where RoleCode_=? and ProcCode_='test.scm.proc'", code).open();
        assertEquals(1, access.getInt("Execute_"));
        assertTrue(access.getBoolean("Append_"));
        assertFalse(access.getBoolean("Delete_"));

        get("TFrmSCMAccount.load_blacklist?userCode=" + code + "&roleCode=" + code + "&procCode=test.scm.proc");
        get("TFrmSCMAccount.save_blacklist?execute_=FrmTestScm");
        // load_blacklist sets the user, role and proc, so save_blacklist only names the menu under
        // execute_.
        DataSet black = new ParamQuery("select * from s_role_menu_blacklist where role_code_=?", code).open();
        assertTrue(black.getBoolean("execute_"));
        assertFalse(black.getBoolean("append_"));

        get("TFrmSCMAccount.allSet?userCode=" + other);
        get("TFrmSCMAccount.copyAccount?sourceUser=" + code);
        // Copying from the custom-role account gives the other account one matching role access
        // row.
        assertEquals(1, new ParamQuery("select count(*) as n from s_roleaccess where RoleCode_=? and ProcCode_='test.scm.proc'", other)
                .open().getInt("n"));
        // Copying an account onto itself returns an empty body and leaves the refusal for the next
        // allSet page.
        assertTrue(get("TFrmSCMAccount.copyAccount?sourceUser=" + other).body().isEmpty());
        assertTrue(get("TFrmSCMAccount.allSet").body().contains("两个账号相同，请重新输入"));

        get("TFrmSCMAccount.allSet?userCode=" + code);
        // setSysFunctionOpen offers the built-in roles; updateRole then replaces the custom role
        // and clears DiyRole_.
        assertTrue(get("TFrmSCMAccount.setSysFunctionOpen").body().contains("系统管理员"));
        get("TFrmSCMAccount.updateRole?roleCode=SysAdmin");
        assertEquals("SysAdmin", user(code).getString("RoleCode_"));
        assertFalse(user(code).getBoolean("DiyRole_"));

        // The proxy list offers the other account; setting a proxy adds this code with a trailing
        // comma to the other's ProxyUsers_, and cancel empties it.
        assertTrue(get("TFrmSCMAccount.setPositionProxy").body().contains(other));
        get("TFrmSCMAccount.modifyProxy?code=" + other + "&proxyTag=set");
        assertEquals(code + ",", user(other).getString("ProxyUsers_"));
        assertTrue(get("TFrmSCMAccount.allSet?userCode=" + code).body().contains("您当前有 1 个职务代理人"));
        get("TFrmSCMAccount.modifyProxy?code=" + other + "&proxyTag=cancel");
        assertEquals("", user(other).getString("ProxyUsers_"));
    }

    @Test
    void exportWritesTheListedWorkbook() throws Exception {
        // The export is found by searching enabled accounts for this unique name.
        String code = append("导出帐号" + System.nanoTime() % 100000);
        String page = get("TFrmSCMAccount?submit=search&Enabled_=1&SearchText_=" + code).body();
        assertTrue(page.contains(">导出帐号"), page);
        // The export link is taken from the page, unescaped and resolved against the base URI.
        Matcher link = Pattern.compile("/000000-csp/TFrmSCMAccount\\.export\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        String json = client.send(HttpRequest.newBuilder(uri("x").resolve(link.group().replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(json.contains("\"result\":true"), json);
        // Waits for the queued export message by its msgId, then reads Content_ as JSON holding
        // the file link.
        DataRow message = TSchSendMessageTest.waitDone(json.replaceAll(".*\"msgId\":\"?(\\d+).*", "$1"), 3);
        ExcelFielEntity file = new Gson().fromJson(message.getString("Content_"), ExcelFielEntity.class);
        // Keeps the href value from the HTML; because the leading pattern is greedy, the last href
        // wins if there are several.
        String url = file.getHtmltext().replaceAll(".*href=\"([^\"]+)\".*", "$1");
        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(url))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getSheet(0);
        // Two rows are expected, with the single matched account in the second.
        assertEquals(2, sheet.getRows());
        assertTrue(Arrays.stream(sheet.getRow(1)).anyMatch(cell -> cell.getContents().equals(code)));
    }
}
