/*
 * Checks the SQL script register: creating, listing, editing, batch status changes and voiding.
 * register returns the new script number from the redirect. batch posts a status change and
 * returns the refreshed list. Each checkbox value is the script number followed by a comma and its
 * current status.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmSqlScriptTest extends WebTestBase {

    /**
     * The text after "sql_no_=", which is 8 characters long, in the redirect Location is the new
     * script number.
     */
    private String register(String script) throws Exception {
        HttpResponse<String> saved = postForm("FrmSqlScript.append", "opera", "append", "script_", script, "remark_", "i11",
                "pr_status_", "0", "create_user_", "");
        assertEquals(302, saved.statusCode(), saved.body());
        String location = saved.headers().firstValue("Location").orElse("");
        return location.substring(location.indexOf("sql_no_=") + 8);
    }

    /**
     * Builds alternating name and value pairs. For status "1" and item "7,0" the array is status_,
     * 1, checkBoxName, 7,0, which has length 1 * 2 + 2 = 4.
     */
    private String batch(String status, String... items) throws Exception {
        String[] pairs = new String[items.length * 2 + 2];
        pairs[0] = "status_";
        pairs[1] = status;
        for (int i = 0; i < items.length; i++) {
            pairs[i * 2 + 2] = "checkBoxName";
            pairs[i * 2 + 3] = items[i];
        }
        assertEquals(302, postForm("FrmSqlScript.batchModify", pairs).statusCode());
        return get("FrmSqlScript").body();
    }

    @Test
    void registersChangesRunsAndVoidsScripts() throws Exception {
        createUser("sql11", "pass123", "SysAdmin", false);
        signIn("sql11", "pass123");
        // A blank script is refused.
        assertTrue(postForm("FrmSqlScript.append", "opera", "append", "script_", "").body().contains("sql脚本不允许为空"));

        String first = register("alter table t_a add x_ int");
        assertTrue(get("FrmSqlScript.modify?sql_no_=" + first).body().contains("添加成功"));
        String second = register("update t_b set y_=1");
        String list = get("FrmSqlScript?status_=0").body();
        assertTrue(list.contains("value='" + first + ",0'") && list.contains("value='" + second + ",0'"), list);
        assertTrue(list.contains(">sql11</td>"));

        assertEquals(302, postForm("FrmSqlScript.modify", "sql_no_", first, "opera", "modify", "script_",
                "alter table t_a add z_ int", "remark_", "改过", "pr_status_", "1", "status_", "0", "create_user_", "sql11").statusCode());
        String modified = get("FrmSqlScript.modify?sql_no_=" + first).body();
        assertTrue(modified.contains("修改成功") && modified.contains("alter table t_a add z_ int</textarea>"), modified);

        // Status 1 is shown as beta executed.
        assertTrue(batch("1", first + ",0").contains("修改成功"));
        assertTrue(get("FrmSqlScript.modify?sql_no_=" + first).body().contains("<option value=\"1\" selected>beta已执行</option>"));
        // The item claims current status 1, and the target is also 1, so the change is refused as
        // a repeat.
        assertTrue(batch("1", first + ",1").contains("已经是当前状态了，请误重复修改"));
        assertTrue(batch("3", second + ",0").contains("修改成功"));
        // Once a script is voided with status 3, a later status change is refused.
        assertTrue(batch("1", second + ",3").contains("不能修改main已执行或已作废的数据"));
        assertTrue(get("FrmSqlScript?status_=3").body().contains("value='" + second + ",3'"));
    }
}
