/*
 * Binds users to a project code and then checks the results. It covers the list, the report of a
 * duplicate binding, filtering by code and unbinding by the row's UID_. All requests share one
 * random code, so later checks see only this run's bindings.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueProjectUserManageTest extends WebTestBase {

    @Test
    void usersAreBoundToAProjectListedAndUnbound() throws Exception {
        signIn("admin", "admin123");
        // Taking the value modulo 100000000 keeps the code to P plus at most eight digits.
        String code = "P" + System.nanoTime() % 100000000;
        assertTrue(postForm("FrmIssueProjectUserManage.append", "save", "1", "code", code, "user_code_", "").body()
                .contains("不允许为空"));
        // The batch holds u1, u2 and a blank user_code_. The final group_concat check shows
        // whether anything beyond u1 and u2 was stored.
        postForm("FrmIssueProjectUserManage.batchAppend", "save", "1", "code", code, "user_code_", "u1", "user_code_", "u2",
                "user_code_", "");
        // Adding u1 a second time must be reported as one existing record on the next list page.
        postForm("FrmIssueProjectUserManage.append", "save", "1", "code", code, "user_code_", "u1");
        String list = get("FrmIssueProjectUserManage?code=" + code).body();
        assertTrue(list.contains("1 笔已存在") && list.contains("u1") && list.contains("u2"), list);
        // Prefixing Q gives a different code, whose list must have no u1 cell, so the list is
        // filtered by code.
        assertTrue(get("FrmIssueProjectUserManage?code=Q" + code).body().indexOf(">u1<") < 0);

        String uid = new ParamQuery("select UID_ from s_issue_project_user where code_=? and user_code_='u1'", code).open()
                .getString("UID_");
        // Deleting by UID_ must leave exactly the text u2 in group_concat. Any extra row, blank or
        // duplicate, would change the joined value.
        postForm("FrmIssueProjectUserManage.delete?UID_=" + uid, "delete", "1");
        assertEquals("u2", new ParamQuery("select group_concat(user_code_) as u from s_issue_project_user where code_=?", code)
                .open().getString("u"));
    }
}
