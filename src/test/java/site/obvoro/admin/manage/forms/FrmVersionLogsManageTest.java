/*
 * Drives the version-log management pages over HTTP as a freshly created SysAdmin: a refused
 * append, a successful append, a language-filtered list, an edit and a delete. Each redirect
 * leaves a result message that only the next page fetched shows, so the requests must run in this
 * order.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmVersionLogsManageTest extends WebTestBase {

    @Test
    void addsChangesAndDeletesAVersionLog() throws Exception {
        createUser("ver11", "pass123", "SysAdmin", false);
        signIn("ver11", "pass123");
        // A blank Title_ makes the append stay on the form with the title-required message instead
        // of redirecting.
        assertTrue(postForm("FrmVersionLogsManage.append", "opera", "append", "Title_", "", "Language_", "cn",
                "ReleaseDate_", "2026-12-01").body().contains("标题 不允许为空"));
        assertEquals(302, postForm("FrmVersionLogsManage.append", "opera", "append", "Title_", "V11版本", "Language_", "en",
                "ReleaseDate_", "2026-12-01", "Description_", "修正若干问题").statusCode());

        // The list is filtered by Language_; the en record shows its language as a display name,
        // and the same search under cn must not find it.
        String list = get("FrmVersionLogsManage?Language_=en&SearchText_=V11版本").body();
        assertTrue(list.contains("新增成功！"), list);
        assertTrue(list.contains("<td>V11版本</td><td>修正若干问题</td><td style=\"text-align:center\">英语</td><td style=\"text-align:center\">2026-12-01</td>"), list);
        assertFalse(get("FrmVersionLogsManage?Language_=cn&SearchText_=V11版本").body().contains("V11版本</td>"));

        // The uid is read from the record's modify link in the list, so the later edit page and
        // delete act on the row just created.
        Matcher uid = Pattern.compile("FrmVersionLogsManage.modify\\?uid=(\\d+)").matcher(list);
        assertTrue(uid.find());
        assertTrue(get("FrmVersionLogsManage.modify?uid=" + uid.group(1)).body().contains("value=\"V11版本\""));
        // The post sends no uid, so it saves the record opened by the GET just before it, which
        // the following list search confirms.
        assertEquals(302, postForm("FrmVersionLogsManage.modify", "opera", "modify", "Title_", "V11修订", "Language_", "en",
                "ReleaseDate_", "2026-12-02", "Description_", "改写说明").statusCode());
        list = get("FrmVersionLogsManage?Language_=en&SearchText_=V11").body();
        assertTrue(list.contains("修改成功！") && list.contains("<td>V11修订</td><td>改写说明</td>"), list);

        assertEquals(302, get("FrmVersionLogsManage.delete?uid=" + uid.group(1)).statusCode());
        list = get("FrmVersionLogsManage").body();
        assertTrue(list.contains("删除成功！") && !list.contains("V11修订"), list);
    }
}
