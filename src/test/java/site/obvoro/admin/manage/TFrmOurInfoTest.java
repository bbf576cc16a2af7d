/*
 * Covers the admin pages for corporate books (帐套): creation, search, editing, stopping and
 * restarting, plus the account and maintenance handlers for a book's users. The append helper
 * creates each book and recovers its number from the success message. Several handlers are called
 * without parameters and act on the book or user last opened in this session, so the order of
 * requests matters. Signing in as a book's user replaces the admin session, which is why admin
 * signs in again before making further changes.
 */
package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmOurInfoTest extends WebTestBase {

    /**
     * Posts a complete new-book form, then reads the number the server assigned from the success
     * message on the list page. The returned number is the base of the book's first user code,
     * which is the book number followed by 01.
     */
    private String append(String name, String city) throws Exception {
        postForm("TFrmOurInfo.append", "opera", "save", "Status_", "1", "ShortName_", name, "Name_", name + "有限公司",
                "Contact_", "李四", "Tel_", "029-88886666", "ManagerPhone_", "13900001111", "Area1_", "陕西省", "Area2_",
                city, "Address_", "高新路 1 号", "maxUserNum", "5", "paymentType", "0");
        Matcher matcher = Pattern.compile("增加帐套 (\\d+) 成功！").matcher(get("TFrmOurInfo").body());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void openChangeStopAndRestartCorpBooks() throws Exception {
        signIn("admin", "admin123");
        // A blank full name is refused with a validation message.
        assertTrue(postForm("TFrmOurInfo.append", "opera", "save", "ShortName_", "空名", "Name_", "").body()
                .contains("企业全称不允许为空！"));
        String corpNo = append("测试戊", "西安市");
        String second = append("测试己", "宝鸡市");
        // The search filters by full name and by status 1, and the result must include the second
        // book.
        assertTrue(postForm("TFrmOurInfo", "submit", "search", "SearchText_", "测试己有限公司", "Status_", "1").body()
                .contains(second));
        // 未送出使用状态的查询将其默认值（已启用）存入缓存，再次打开时仍选中它
        postForm("TFrmOurInfo", "submit", "search", "SearchText_", "测试己有限公司");
        String list = get("TFrmOurInfo").body();
        // The status option with value 2 must be selected when the list is reopened.
        assertTrue(list.contains("<option value=\"2\" selected>已启用</option>"), list);

        assertTrue(postForm("TFrmOurInfo.modifyCorp", "opera", "save", "CorpNo_", corpNo, "Name_", "测试戊集团",
                "Area1_", "陕西省", "Area2_", "西安市", "authentication", "1").body()
                .contains("企业编号为 " + corpNo + " 的相关信息修改成功！"));
        // The authentication flag is read straight from s_ourinfo, to confirm that the checkbox
        // was stored and not only shown.
        assertTrue(new ParamQuery("select Authentication_ from s_ourinfo where CorpNo_=?", corpNo).open()
                .getBoolean("Authentication_"));
        assertTrue(get("TFrmOurInfo.modifyCorp?CorpNo_=" + corpNo).body().contains("测试戊集团"));
        get("TFrmOurInfo.stopCorp");
        // The stop request has no parameters and acts on the book opened on the line above.
        assertTrue(get("TFrmOurInfo.modifyCorp").body().contains("帐套 " + corpNo + " 现已被停用"));
        // The book's first user signs in with password 123456. Because the book is stopped, the
        // sign-in is refused.
        assertTrue(signIn(corpNo + "01", "123456").body().contains("已停用"));

        signIn("admin", "admin123");
        // Saving the book with status 2 enables it again, so the same sign-in then succeeds with a
        // 302.
        postForm("TFrmOurInfo.modifyCorp", "opera", "save", "CorpNo_", corpNo, "Status_", "2", "Area1_", "陕西省",
                "Area2_", "西安市");
        assertEquals(302, signIn(corpNo + "01", "123456").statusCode());
    }

    /**
     * Runs the user-account and maintenance handlers against a new book. Each handler called
     * without a userCode acts on the user named in the preceding request.
     */
    @Test
    void corpAccountAndOtherHandlers() throws Exception {
        signIn("admin", "admin123");
        String corpNo = append("测试庚", "咸阳市");
        String user = corpNo + "01";
        assertTrue(get("TFrmOurInfo.managerCorpAccount?corpNo=" + corpNo).body().contains(user));
        // The account detail shows the manager phone that the append helper supplied.
        assertTrue(get("TFrmOurInfo.corpAccountDetail?userCode=" + user).body().contains("13900001111"));
        get("TFrmOurInfo.resetPassword?userCode=" + user);
        assertTrue(get("TFrmOurInfo.corpAccountDetail").body().contains("密码已被重置为 123456"));
        get("TFrmOurInfo.detach?userCode=" + user);
        assertTrue(get("TFrmOurInfo.corpAccountDetail").body().contains("已脱离主帐号体系"));
        // No page here creates a device verification, so the row is inserted directly with the
        // machine code that the delete below targets.
        new ParamQuery("insert into s_device_verify (CorpNo_,UserCode_,MachineCode_,MachineName_,VerifyCode_,Used_)"
                + " values (?,?,'PC-0001','办公电脑','123456',1)", corpNo, user).execute();
        String devices = get("TFrmOurInfo.setSecurityLevel?userCode=" + user).body();
        assertTrue(devices.contains("办公电脑") && devices.contains("用户代码：" + user), devices);
        get("TFrmOurInfo.securityLevelDelete?userCode=" + user + "&machineCode=PC-0001");
        assertTrue(get("TFrmOurInfo.setSecurityLevel").body().contains("该设备认证已被删除"));
        assertTrue(get("TFrmOurInfo.countResource?corpNo=" + corpNo).body().contains("用户帐号"));
        get("TFrmOurInfo.refreshBuffer?corpNo=" + corpNo);
        assertTrue(get("TFrmOurInfo.modifyCorp?CorpNo_=" + corpNo).body().contains("缓存刷新完成"));
        assertTrue(get("TFrmOurInfo.setChargesPermission?corpNo=" + corpNo).body().contains("AllowERPSynchro"));
        // The setting named in the query string is saved with the checkbox value on.
        assertTrue(postForm("TFrmOurInfo.modify?code=AllowERPSynchro", "opera", "save", "Value_", "on").body()
                .contains("设置该参数成功！"));
        assertTrue(get("TFrmOurInfo.setCustomGrid").body().contains("表格自定义"));
        assertTrue(get("TFrmOurInfo.searchStopCorp").body().contains("帐套清理工具"));
        get("TFrmOurInfo.resign?userCode=" + user);
        assertTrue(get("TFrmOurInfo.corpAccountDetail").body().contains("已离职"));
        get("TFrmOurInfo.deleteAccount?userCode=" + user);
        assertTrue(get("TFrmOurInfo.managerCorpAccount").body().contains("现已被删除"));

        get("TFrmOurInfo.modifyCorp?CorpNo_=" + corpNo);
        get("TFrmOurInfo.deleteCorp");
        // Deleting a book whose users have just been handled is refused, and the page reports the
        // book as in use.
        assertTrue(get("TFrmOurInfo.modifyCorp").body().contains("使用中"));
    }
}
