/*
 * Covers project maintenance: refusing a blank name, appending, searching by name, saving status
 * checkboxes and renaming. The code_ that the append generates is read back by the unique name.
 * That code then ties the search, status and modify requests to the one row.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueProjectManageTest extends WebTestBase {

    @Test
    void projectIsAddedChangedAndItsStatusesSaved() throws Exception {
        signIn("admin", "admin123");
        // A blank name_ must be refused with the not-empty message before any row is written.
        assertTrue(postForm("FrmIssueProjectManage.append", "opera", "append", "name_", "").body().contains("不允许为空"));
        String name = "项目" + System.nanoTime();
        postForm("FrmIssueProjectManage.append", "opera", "append", "name_", name, "status_", "1", "sort_", "1");
        String code = new ParamQuery("select code_ from s_issue_project where name_=?", name).open().getString("code_");
        // The name contains Chinese characters, so it is URL-encoded before it goes into the query
        // string.
        assertTrue(get("FrmIssueProjectManage?opera=search&search_name_=" + URLEncoder.encode(name, StandardCharsets.UTF_8))
                .body().contains(name));

        // 只勾选状态 2：其余可改的状态停用，固定的 0、3、6 不变
        get("FrmIssueProjectManage?opera=search&submit=submit&status_2_=" + code + "&search_name_="
                + URLEncoder.encode(name, StandardCharsets.UTF_8));
        // A submit that ticks only status_2_ is expected to give columns 0 to 4 the values
        // 1,0,1,1,0. Column 2 stays on, columns 1 and 4 are cleared, and columns 0 and 3 keep 1.
        var row = new ParamQuery("select * from s_issue_project where code_=?", code).open();
        assertEquals("1,0,1,1,0", String.join(",", row.getString("status_0_"), row.getString("status_1_"),
                row.getString("status_2_"), row.getString("status_3_"), row.getString("status_4_")));

        // The row is chosen by the code query parameter; the new name is then checked directly in
        // s_issue_project.
        postForm("FrmIssueProjectManage.modify?code=" + code, "opera", "modify", "name_", name + "改", "status_", "1",
                "type_", "1");
        assertEquals(name + "改", new ParamQuery("select name_ from s_issue_project where code_=?", code).open().getString("name_"));
    }
}
