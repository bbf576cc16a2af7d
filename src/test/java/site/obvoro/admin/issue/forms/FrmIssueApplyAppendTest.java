/*
 * Registers two orders through the append form and checks that a search lists both. It then
 * changes the first order's title through the modify form.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueApplyAppendTest extends WebTestBase {

    @Test
    void twoOrdersAreRegisteredAndOneChanged() throws Exception {
        signIn("admin", "admin123");
        // An empty title is refused.
        assertTrue(postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", "", "apply_user_", "张三").body()
                .contains("不允许为空"));
        String title = "工单" + System.nanoTime();
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title + "A", "apply_user_", "张三", "type_", "1",
                "urgency_", "A");
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title + "B", "apply_user_", "李四", "type_", "0");
        // Ordering by title puts the A order first, so the cursor stands on it for the next two
        // reads.
        var rows = new ParamQuery("select apply_no_,apply_ from s_issue_apply_total where title_ like ? order by title_",
                title + "%").open();
        assertEquals(2, rows.size());
        // apply_ is expected true for the A order, the one posted with urgency A.
        assertTrue(rows.getBoolean("apply_"));
        // The title holds Chinese characters, so it is URL-encoded for the query string.
        String list = get("FrmIssueApplyAppend?submit=search&search_text_=" + URLEncoder.encode(title, StandardCharsets.UTF_8))
                .body();
        assertTrue(list.contains(title + "A") && list.contains(title + "B"), list);

        String applyNo = rows.getString("apply_no_");
        postForm("FrmIssueApplyAppend.modify?applyNo=" + applyNo, "opera", "save", "apply_no_", applyNo, "title_",
                title + "C", "apply_user_", "张三", "type_", "1");
        assertTrue(get("FrmIssueApplyAppend.modify?applyNo=" + applyNo).body().contains(title + "C"));
    }
}
