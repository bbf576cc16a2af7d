/*
 * Walks menu-access requests through approval and refusal. A fresh user with role mpaRole is
 * refused a menu and files requests for two menus. The user cannot approve their own request
 * through the service call, and another user cannot cancel it. Admin then agrees to one request
 * and refuses the other once a remark is given, and afterwards only the approved menu opens for
 * the user.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmMenusProcApplyTest extends WebTestBase {

    @Test
    void anApprovedMenuOpensForTheApplicantAndARefusedOneStaysClosed() throws Exception {
        String user = createUser("mpa01", "pass123", "mpaRole", false);
        MysqlQuery.execute("delete from s_roleaccess where RoleCode_=?", List.of(user));
        // Earlier requests by this user are removed so tbNo finds one row per menu.
        MysqlQuery.execute("delete from s_menu_proc_apply where app_user_=?", List.of(user));
        signIn(user, "pass123");
        // A 302 here means the menu is not yet open to the user.
        assertEquals(302, get("TFrmStartCustomerService").statusCode());
        assertTrue(get("FrmMyMenusProcApply.append?menuCode=NoSuchMenu").body().contains("当前申请的菜单不存在于系统！"));

        postForm("FrmMyMenusProcApply.append?menuCode=TFrmStartCustomerService", "submit", "1", "execute_", "1");
        postForm("FrmMyMenusProcApply.append?menuCode=TFrmSystemDataDelete", "submit", "1", "execute_", "1");
        String agreeNo = tbNo(user, "TFrmStartCustomerService");
        String refuseNo = tbNo(user, "TFrmSystemDataDelete");
        // 未勾选的动作不送出，存为未勾选
        assertEquals(0, new ParamQuery("select append_+0 as a from s_menu_proc_apply where tb_no_=?", agreeNo).open().getInt("a"));
        assertTrue(get("FrmMyMenusProcApply").body().contains("FrmMyMenusProcApply.modify?tbNo=" + agreeNo));
        // 申请人不能自行同意，别人也不能撤销他的申请
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, user);
        session.setProperty(ISession.ROLE_CODE, "mpaRole");
        // The service is called directly with a session carrying the applicant's own role, so the
        // forms are bypassed. The reply must still deny the change.
        ServiceSign self = AdminServices.SvrMenusProcApply.modify.callRemote(new CenterToken(() -> session),
                DataRow.of("tb_no_", agreeNo, "apply_status_", 1));
        assertEquals("您没有修改申请单 " + agreeNo + " 的权限", self.message());
        createUser("mpa02", "pass123", "mpaRole", false);
        signIn("mpa02", "pass123");
        postForm("FrmMyMenusProcApply.modify?tbNo=" + agreeNo, "cancel", "1");
        // The status staying 0 shows that the cancel posted by mpa02 had no effect.
        assertEquals(0, new ParamQuery("select apply_status_ from s_menu_proc_apply where tb_no_=?", agreeNo).open().getInt("apply_status_"));

        signIn("admin", "admin123");
        String list = postForm("FrmMenusProcApply", "submit", "1", "apply_status_", "0").body();
        assertTrue(list.contains(agreeNo) && list.contains(refuseNo), list);
        // Only the actions posted here (execute_ and print_) are granted with the approval.
        postForm("FrmMenusProcApply.modify?tbNo=" + agreeNo, "agree", "1", "execute_", "1", "print_", "1");
        assertTrue(get("FrmMenusProcApply.modify").body().contains("已同意"));
        // A refusal without remark_ is rejected with a prompt, and the request stays open.
        String noRemark = postForm("FrmMenusProcApply.modify?tbNo=" + refuseNo, "refuse", "1").body();
        assertTrue(noRemark.contains("拒绝时请填写备注信息。"), noRemark);
        postForm("FrmMenusProcApply.modify?tbNo=" + refuseNo, "refuse", "1", "remark_", "不需要");

        signIn(user, "pass123");
        // The approved menu now answers 200, while the refused one still redirects.
        assertEquals(200, get("TFrmStartCustomerService").statusCode());
        assertEquals(302, get("TFrmSystemDataDelete").statusCode());
        String mine = get("FrmMyMenusProcApply.modify?tbNo=" + refuseNo).body();
        assertTrue(mine.contains("已拒绝") && mine.contains("本申请已处理"), mine);
    }

    /**
     * Returns the request number for this applicant and menu. The open query yields its first row.
     */
    private static String tbNo(String user, String menuCode) {
        return new ParamQuery("select tb_no_ from s_menu_proc_apply where app_user_=? and menu_code_=?", user, menuCode).open()
                .getString("tb_no_");
    }
}
