/*
 * Walks the permission screens as a new SysAdmin. Two unique codes are added, a duplicate is
 * refused, and the first is renamed; then a role's grant is moved from the first code to the
 * second with sysProcChange. Next a built-in code is deleted so the diff page lists it and the
 * import restores it, and appendProc adds codes with and without a group. The test ends by
 * clearing the permission cache.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class TFrmSysProcTest extends WebTestBase {

    @Test
    void addsChangesMergesAndDeletesPermissions() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        // Both codes carry the base-36 tag, so searches only match this run.
        String first = "test.a" + tag, second = "test.b" + tag;
        createUser("sysp01", "pass123", "SysAdmin", false);
        signIn("sysp01", "pass123");
        assertTrue(get("McMenus").body().contains("href=\"TFrmSysProc\""));
        String location = postForm("TFrmSysProc.append", "opera", "append", "Code_", first, "Group_", "测试组", "Name_", "甲权限",
                "It_", "1", "Execute_", "1").headers().firstValue("Location").orElse("");
        // The last path segment of the Location is fetched to read the success message.
        assertTrue(get(location.replaceAll(".*/", "")).body().contains("新增成功"), location);
        String dup = postForm("TFrmSysProc.append", "opera", "append", "Code_", first).body();
        assertTrue(dup.contains("已存在"), dup);
        // The post names no code; the search shows the change landed on first.
        postForm("TFrmSysProc.modify", "opera", "modify", "Group_", "测试组", "Name_", "甲权限改", "It_", "2");
        assertTrue(get("TFrmSysProc?submit=1&SearchText_=" + first).body().contains("甲权限改"));

        postForm("TFrmSysProc.append", "opera", "append", "Code_", second, "Group_", "测试组", "Name_", "乙权限");
        // A role granted first lets the change prove grants move to second: the role then shows in
        // second's user-role list.
        new ParamQuery("insert into s_userroles (CorpNo_,Code_,Name_) values ('000000',?,'测试角色')", "R" + tag).execute();
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_) values (?,?)", "R" + tag, first).execute();
        assertEquals(302, postForm("TFrmSysProc.sysProcChange", "opera", "change", "oldCode", first, "type_", "0",
                "newCode", second).statusCode());
        assertTrue(get("TFrmSysProc.userRolesList?procCode=" + second).body().contains("FrmUserRoles.modifyRoleView?roleCode=R" + tag));
        assertTrue(get("TFrmSysProc.searchSysProcChange?submit=1&code_=" + first).body().contains(second));
        // Repeating the change fails because first no longer exists.
        assertTrue(postForm("TFrmSysProc.sysProcChange", "opera", "change", "oldCode", first, "type_", "0", "newCode", second)
                .body().contains("权限代码 " + first + " 不存在"));

        // Removing service.run.view makes diffPermission offer an appendProc link for it; the
        // import with opera=update redirects, reports success and restores it with its name.
        new ParamQuery("delete from SysProc where Code_='service.run.view'").execute();
        String diff = get("TFrmSysProc.diffPermission").body();
        assertTrue(diff.contains("TFrmSysProc.appendProc?code=service.run.view"), diff);
        assertEquals(302, get("TFrmSysProc.importProcProcess?opera=update").statusCode());
        assertTrue(get("TFrmSysProc.importProcProcess").body().contains("更新成功"));
        assertTrue(get("TFrmSysProc?submit=1&SearchText_=service.run.view").body().contains("运行监控"));
        // After the import, procDiffXml lists second for deletion and a search no longer shows its
        // name.
        assertTrue(get("TFrmSysProc.procDiffXml").body().contains("删除权限代码" + second));
        assertTrue(!get("TFrmSysProc?submit=1&SearchText_=" + second).body().contains("乙权限"));
        String history = get("TFrmSysProc.importHistoryProcess").body();
        assertTrue(history.contains("base.account.modify"), history);
        assertTrue(get("TFrmSysProc.menuList?procCode=service.book.manage").body().contains("FrmClientManage"));
        // appendProc takes code, group and name from the query; the redirect page reports the
        // addition.
        location = get("TFrmSysProc.appendProc?code=test.c" + tag + "&group=测试组&name=丙权限").headers().firstValue("Location")
                .orElse("");
        assertTrue(get(location.replaceAll(".*/", "")).body().contains("权限新增成功。"), location);
        get("TFrmSysProc.appendProc?code=test.d" + tag);
        assertTrue(get("TFrmSysProc.diffPermission").body().contains("权限类别为空"));

        // procListClear redirects, and the next page shows the cache refresh message.
        assertEquals(302, get("TFrmSysProc.procListClear").statusCode());
        assertTrue(get("TFrmSysProc").body().contains("系统权限缓存刷新成功"));
    }
}
