/*
 * Moves two requirement orders through the audit pages. The first is approved and the second
 * refused, and a repeat audit of the first is rejected. The first order then passes scheme audit
 * and reaches the statistics report. Each step is checked through check_status_: "3" after
 * requirement approval, "5" after refusal and "4" after scheme approval.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmRequirementsAuditTest extends WebTestBase {

    /**
     * Reads one order's current check_status_ straight from the table as text.
     */
    private static String status(String applyNo) {
        return new ParamQuery("select check_status_ from s_issue_apply_total where apply_no_=?", applyNo).open()
                .getString("check_status_");
    }

    @Test
    void requirementThenSchemeIsApprovedAndAnotherRefused() throws Exception {
        signIn("admin", "admin123");
        String title = "需求" + System.nanoTime();
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title + "A", "apply_user_", "张三", "type_", "1");
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title + "B", "apply_user_", "张三", "type_", "1");
        // Both titles share the unique prefix, and ordering by title_ makes the A order the first
        // row and the B order the second.
        var rows = new ParamQuery("select apply_no_ from s_issue_apply_total where title_ like ? order by title_", title + "%")
                .open();
        String first = rows.getString("apply_no_");
        // next() moves to the second row, which exists because both orders matched the prefix.
        rows.next();
        String second = rows.getString("apply_no_");
        assertTrue(get("FrmRequirementsAudit").body().contains(title + "A"));

        postForm("FrmRequirementsAudit.auditAll", "checkboxName", first, "isAgree", "true", "remark", "可以");
        postForm("FrmRequirementsAudit.auditAll", "checkboxName", second, "isAgree", "false", "remark", "不做");
        assertEquals("3", status(first));
        assertEquals("5", status(second));
        // A second approval of the first order, which is no longer pending, must show the
        // not-pending message the next time the audit page loads.
        postForm("FrmRequirementsAudit.auditAll", "checkboxName", first, "isAgree", "true", "remark", "再审");
        assertTrue(get("FrmRequirementsAudit").body().contains("工单不在待审核状态"));
        // Only after requirement approval does the order appear on the scheme audit page.
        assertTrue(get("FrmSchemeAudit").body().contains(title + "A"));

        postForm("FrmSchemeAudit.auditAll", "checkboxName", first, "isAgree", "true", "remark", "通过");
        assertEquals("4", status(first));
        String report = get("FrmIssueApplyStatistical").body();
        assertTrue(report.contains("已复核数量"), report);
        // 方案通过所生成的下级任务上线后，工单进度为 100%
        new ParamQuery("update s_issue_apply_total set status_=5 where apply_no_=? or parent_=?", first, first).execute();
        // The update covers the order and every row whose parent_ is that order. The detail for
        // status 4 must therefore show the A title, then 已上线, then 100 in neighbouring cells, as
        // the regex requires.
        String detail = get("FrmIssueApplyStatistical.detail?status=4").body();
        assertTrue(detail.matches("(?s).*" + title + "A</td><td[^>]*>已上线</td><td[^>]*>100<.*"), detail);
    }
}
