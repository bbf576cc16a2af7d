/*
 * Takes a server-update request through creation, listing, approval, a blocked edit after
 * approval, an audit-log check and copying. The request number comes from the redirect after
 * saving. Each later page is opened by that number, while copy and the following append rely on
 * the request last opened in the session.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmApplyUpdateServerTest extends WebTestBase {

    @Test
    void appendsApprovesAndCopiesAnUpdateRequest() throws Exception {
        // The user gets the SysAdmin role.
        createUser("upd11", "pass123", "SysAdmin", false);
        signIn("upd11", "pass123");
        HttpResponse<String> saved = postForm("FrmApplyUpdateServer.append", "opera", "append", "war_", "1", "app_", "1",
                "oss_", "0", "csp_", "0", "job_", "0", "title_", "i11上线申请", "remark_", "夜间更新");
        assertEquals(302, saved.statusCode(), saved.body());
        String location = saved.headers().firstValue("Location").orElse("");
        // The value of update_no_ starts right after "update_no_=", which is 11 characters long,
        // so the rest of the redirect Location is the new request number.
        String updateNo = location.substring(location.indexOf("update_no_=") + 11);

        // An empty status_ lists every status, and the search narrows the list to this request.
        String list = get("FrmApplyUpdateServer?status_=&SearchText_=" + updateNo).body();
        // Checking both war_ and app_ shows as the type war-app. The summary counts one pending
        // request.
        assertTrue(list.contains("<td>war-app</td>") && list.contains("i11上线申请") && list.contains(">待审核<"), list);
        assertTrue(list.contains("待审核:1"), list);

        String modify = get("FrmApplyUpdateServer.modify?update_no_=" + updateNo).body();
        assertTrue(modify.contains("添加成功") && modify.contains("申请人员：测试upd11"), modify);
        // Setting status_ to 1 approves the request.
        assertEquals(302, postForm("FrmApplyUpdateServer.modify", "opera", "modify", "status_", "1", "title_", "i11上线申请",
                "war_", "1", "app_", "1").statusCode());
        String approved = get("FrmApplyUpdateServer.modify?update_no_=" + updateNo).body();
        // After approval the type checkboxes render as disabled.
        assertTrue(approved.contains("修改成功") && approved.contains("name=\"war_\" value=\"1\" checked disabled"), approved);
        // This edit tries to change the title and clear both flags. Afterwards the original title
        // is still shown read-only, and app_ is still checked.
        assertEquals(302, postForm("FrmApplyUpdateServer.modify", "opera", "modify", "status_", "1", "title_", "改不了的标题",
                "war_", "0", "app_", "0").statusCode());
        modify = get("FrmApplyUpdateServer.modify?update_no_=" + updateNo).body();
        assertTrue(modify.contains("修改成功") && modify.contains("<option value=\"1\" selected>已审核</option>")
                && modify.contains("value=\"i11上线申请\" readonly") && modify.contains("name=\"app_\" value=\"1\" checked"), modify);
        // Reads the newest type-3 log entry of this user and expects exactly one line recording
        // the status change from pending to approved.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select Log_ from s_userlogs where AppUser_='upd11' and Type_=3 order by UID_ desc limit 1")) {
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("s_apply_update_server " + updateNo + "：status_ 待审核 -> 已审核", rs.getString(1));
        }

        // Copying redirects to a new append form, filled with the flags and title of the request
        // last opened.
        assertEquals(302, get("FrmApplyUpdateServer.copy").statusCode());
        String again = get("FrmApplyUpdateServer.append").body();
        assertTrue(again.contains("name=\"war_\" value=\"1\" checked") && again.contains("value=\"i11上线申请\""), again);
    }
}
