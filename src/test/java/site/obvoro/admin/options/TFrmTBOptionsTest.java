/*
 * Exercises the bill-type options pages for type AB in one session. It resets the bill table,
 * edits the bill's name and switches, and filters the list by those switches. It then builds a
 * sign-off scheme, adds a user to it, reorders, edits the flow user and the scheme's amount range,
 * and deletes the scheme. Many later requests leave out tb, scheme or code and rely on what
 * earlier requests selected, so the steps must run in this order.
 */
package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFrmTBOptionsTest extends WebTestBase {

    @Test
    void billOptionsAndSignOffUsers() throws Exception {
        // A fresh SysAdmin user gives the sign-off flow someone to add. The returned code is what
        // the pages are searched for.
        String user = createUser("tbtest01", "pass123", "SysAdmin", false);
        signIn("admin", "admin123");
        get("TFrmTBOptions.reSetTB");
        assertTrue(get("TFrmTBOptions?submit=search&SearchText_=AB").body().contains("TFrmTBOptions.modify?tb=AB"));

        String name = "销售单" + System.nanoTime() % 1000;
        // Sending AllowDraftPrint_ empty leaves it off while AutoFinal_ and AutoPrint_ are on; the
        // filter checks below depend on that.
        assertEquals(302, postForm("TFrmTBOptions.modify?tb=AB", "opera", "modify", "TB_", "AB", "Name_", name,
                "OriUPPoint_", "2", "AutoFinal_", "1", "AutoPrint_", "1", "AllowDraftPrint_", "").statusCode());
        assertTrue(get("TFrmTBOptions.modify").body().contains(name));
        String search = "TFrmTBOptions?submit=search&SearchText_=AB&AutoFinal_=true&AutoPrint_=true&AllowDraftPrint_=";
        assertTrue(get(search + "false").body().contains("TFrmTBOptions.modify?tb=AB"));
        // With AllowDraftPrint_=true the search must drop AB, which shows the empty value was
        // saved as false.
        assertFalse(get(search + "true").body().contains("TFrmTBOptions.modify?tb=AB"));

        String scheme = "S" + System.nanoTime() % 100000000L;
        assertTrue(get("TFrmTBOptions.setFlowUsers?TB_=AB&Scheme_=默认").body().contains("进货单 签核流程设置"));
        assertEquals(302, postForm("TFrmTBOptions.appendScheme?tb=AB", "opera", "submit", "scheme_", scheme,
                "clazz_", "WorkflowSchemeAmount").statusCode());
        // With usertype=1 and WorkflowRuleUser, candidate users appear as checkbox values of the
        // form code-name, hence the match on the code followed by a dash.
        assertTrue(get("TFrmTBOptions.appendFlowUser?tb_=AB&scheme_=" + scheme + "&usertype=1&rule_=WorkflowRuleUser")
                .body().contains("value=\"" + user + "-"));
        // The checkbox value follows the same code-name form, and it=1 puts the user in the first
        // group.
        postForm("TFrmTBOptions.append", "checkBoxName", user + "-测试", "tb", "AB", "scheme_", scheme, "usertype", "1",
                "it", "1", "flowRule", "WorkflowRuleUser");
        String flow = get("TFrmTBOptions.setFlowUsers?TB_=AB&Scheme_=" + scheme).body();
        assertTrue(flow.contains("添加成功！") && flow.contains(user), flow);

        // Takes the uid from the first delete= link on the flow page and uses it to address that
        // row in upOrDown.
        Matcher uid = Pattern.compile("delete=(\\d+)").matcher(flow);
        assertTrue(uid.find(), flow);
        get("TFrmTBOptions.upOrDown?action=down&uid=" + uid.group(1) + "&it=1");
        assertTrue(get("TFrmTBOptions.setFlowUsers").body().contains("次序调整成功"));
        get("TFrmTBOptions.upOrDown?action=up&uid=" + uid.group(1) + "&it=1");
        assertTrue(get("TFrmTBOptions.setFlowUsers").body().contains("已是第一组，不能再上移"));

        // The flow user's edit page shows admin as the record's creator, linked to UserInfo.
        assertTrue(get("TFrmTBOptions.modifyFlowUser?tb=AB&scheme=" + scheme + "&code=" + user).body()
                .contains("建档人员：<a href=\"UserInfo?code=admin\">"));
        // The post leaves out tb, scheme and code, and relies on the flow user opened by the GET
        // above.
        assertEquals(302, postForm("TFrmTBOptions.modifyFlowUser", "opera", "modify", "ParentAccount_", "admin", "It_", "2",
                "Scale_", "0.5", "Remark_", "主管签核").statusCode());
        assertTrue(get("TFrmTBOptions.setFlowUsers").body().contains("主管签核"));

        Matcher schemeUid = Pattern.compile("delete=(\\d+)").matcher(get("TFrmTBOptions.modifyScheme?tb=AB&scheme=" + scheme).body());
        assertTrue(schemeUid.find());
        // Sets the amount range 100 to 5000, which the flow page then repeats in words.
        postForm("TFrmTBOptions.modifyScheme", "opera", "submit", "it_", "2", "min_amount_", "100", "max_amount_", "5000");
        assertTrue(get("TFrmTBOptions.setFlowUsers").body().contains("单据金额 100 以上、5000 以下按此方案签核"));
        get("TFrmTBOptions.modifyScheme?delete=" + schemeUid.group(1) + "&tb=AB&scheme=" + scheme);
        assertTrue(get("TFrmTBOptions.setFlowUsers").body().contains("方案删除成功"));
    }
}
