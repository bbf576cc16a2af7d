/*
 * Checks assigning a sign-off department and position to a user. It seeds a department with a
 * comma list of positions, adds one assignment and refuses a second one for the same department.
 * It then sees the assignment in the user's pages, and after a resign the row's status_ is 0.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmUserDeptPositionTest extends WebTestBase {

    @Test
    void setsAndListsSignOffDepartmentAndPosition() throws Exception {
        String user = createUser("000000715", "pass123", "SysAdmin", false);
        // Deleting the user's rows first keeps a rerun from tripping the duplicate-department
        // check on the first append.
        new ParamQuery("delete from s_dept_positions where user_code_=?", user).execute();
        // replace into lets reruns reseed the same department; Positions_ holds the list that
        // getPosition is expected to offer.
        new ParamQuery("replace into s_dept (CorpNo_,Code_,Name_,Positions_) values ('000000','D715','签核部门','经理,员工')").execute();
        signIn("admin", "admin123");
        get("FrmUserDeptPosition?userCode=" + user);
        assertTrue(get("FrmUserDeptPosition.getPosition?deptCode=D715").body().contains("经理"));
        // A successful append answers with a 302 redirect; the next append uses another position
        // but the same department and is refused.
        assertEquals(302, postForm("FrmUserDeptPosition.append", "opera", "append", "dept_code_", "D715", "position_", "经理", "status_", "1")
                .statusCode());
        assertTrue(postForm("FrmUserDeptPosition.append", "opera", "append", "dept_code_", "D715", "position_", "员工").body()
                .contains("已经存在相同部门记录"));
        String page = get("FrmUserDeptPosition").body();
        assertTrue(page.contains("新增成功") && page.contains("签核部门") && !page.contains("未查询到用户签核部门"), page);
        assertTrue(get("TFrmSCMAccount.modifyData?code=" + user).body().contains("签核部门(经理)"));
        assertTrue(get("TFrmSCMAccount.searchDeptPosition?dept_code_=D715").body().contains("签核部门：经理"));
        get("TFrmSCMAccount.resign?code=" + user);
        // After resign the assignment row stays, but with status_ 0.
        assertEquals(0, new ParamQuery("select status_ from s_dept_positions where user_code_=?", user).open().getInt("status_"));
    }
}
