/*
 * Checks attaching departments to a user: two seeded departments are listed, and saving one
 * checked code stores it in s_user_dept_link. The page then shows that code ticked, with a success
 * message.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmUserDeptSetTest extends WebTestBase {

    @Test
    void savesAndListsAttachedDepartments() throws Exception {
        String user = createUser("000000714", "pass123", "SysAdmin", false);
        // replace into lets reruns reuse the same two department codes.
        new ParamQuery("replace into s_dept (CorpNo_,Code_,Name_,Remark_) values ('000000','D714A','挂靠部门甲','甲'),('000000','D714B','挂靠部门乙','乙')")
                .execute();
        signIn("admin", "admin123");
        String page = get("FrmUserDeptSet?userCode=" + user).body();
        assertTrue(page.contains("挂靠部门甲") && page.contains("挂靠部门乙"), page);
        // Only D714B is sent as checked, and the link row read back must hold that code.
        assertEquals(302, postForm("FrmUserDeptSet.saveSelect", "userCode", user, "checkBoxName", "D714B").statusCode());
        assertEquals("D714B", new ParamQuery("select LinkDeptCode_ from s_user_dept_link where UserCode_=?", user).open()
                .getString("LinkDeptCode_"));
        page = get("FrmUserDeptSet").body();
        // The ticked box is matched exactly as rendered, with no space before checked.
        assertTrue(page.contains("保存成功") && page.contains("value=\"D714B\"checked"), page);
    }
}
