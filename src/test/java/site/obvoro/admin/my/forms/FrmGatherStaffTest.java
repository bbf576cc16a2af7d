/*
 * Builds a small department tree under code 1005, holding 1005G701 and its child 1005G701G702. It
 * places the user in 1005G701 with a position, then walks the picker from the root down and
 * searches it by name.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmGatherStaffTest extends WebTestBase {

    @Test
    void walksTheDepartmentsAndListsTheirStaffToPick() throws Exception {
        String user = createUser("gather01", "pass123", "SysAdmin", false);
        // All codes starting with 1005G7 are cleared so reruns insert the same rows without
        // clashes.
        new ParamQuery("delete from s_dept where CorpNo_='000000' and Code_ like '1005G7%'").execute();
        new ParamQuery("insert into s_dept (CorpNo_,Code_,Name_) values ('000000','1005G701','采集部'),"
                + "('000000','1005G701G702','采集一组')").execute();
        new ParamQuery("update s_userinfo set DeptCode_='1005G701',Name_='采集员' where Code_=?", user).execute();
        new ParamQuery("insert into s_dept_positions (CorpNo_,user_code_,dept_code_,position_) values ('000000',?,"
                + "'1005G701','组长')", user).execute();
        signIn(user, "pass123");

        String root = get("FrmGatherStaff?deptCode=1005&SearchText_=").body();
        // At the root the picker lists the child department as a link, but not the staff, who sit
        // one level down.
        assertTrue(root.contains("采集部") && root.contains("FrmGatherStaff?deptCode=1005G701\"") && !root.contains("采集员"), root);
        String group = get("FrmGatherStaff?deptCode=1005G701&SearchText_=").body();
        assertTrue(group.contains("采集一组") && group.contains("name=\"staffCode\" value=\"" + user + "\"")
                && group.contains("采集员") && group.contains("组长"), group);
        // A name search started from the root still finds the user in the lower department.
        String found = get("FrmGatherStaff?deptCode=1005&SearchText_=采集员").body();
        assertTrue(found.contains("value=\"" + user + "\""), found);
    }
}
