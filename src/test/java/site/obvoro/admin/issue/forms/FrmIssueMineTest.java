/*
 * Drives the personal issue list as the admin, using the order number of one newly registered
 * order throughout. The order is registered through FrmIssueApplyAppend and marked with
 * modifyType. A flow row is inserted so the list shows an elapsed time. A remark is then saved and
 * an empty order number is refused. A second identical modifyType call is expected to drop the
 * order from the list, so the steps must run in this order.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueMineTest extends WebTestBase {

    @Test
    void followedOrdersAreListedWithTheirRemarks() throws Exception {
        signIn("admin", "admin123");
        // The nanoTime suffix makes the title unique, so the select on title_ finds only this
        // run's order.
        String title = "关注" + System.nanoTime();
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title, "apply_user_", "张三", "type_", "1");
        String applyNo = new ParamQuery("select apply_no_ from s_issue_apply_total where title_=?", title).open()
                .getString("apply_no_");
        // The same request is sent again further down, and there the order is expected to leave
        // the list: the first call puts it on the list, the second takes it off.
        assertTrue(postForm("FrmIssueMine.modifyType", "apply_no_", applyNo, "type_", "1").body().contains("true"));
        // 当前耗时：月亮标记（开始处理）2.5 小时
        new ParamQuery("insert into s_issue_apply_flow (CorpNo_,apply_no_,user_code_,type_,mark_,create_time_,cancel_time_) "
                + "values ('000000',?,'admin',2,2,now(),now()+interval 150 minute)", applyNo).execute();
        // The flow row runs 150 minutes from create_time_ to cancel_time_, and 150 / 60 = 2.5,
        // which is why the list must contain a cell reading >2.5<.
        String list = get("FrmIssueMine").body();
        assertTrue(list.contains(title) && list.contains(">2.5<"), list);
        // The rendered list is passed to the export helper under the same form name, and the
        // result must contain the generated notice.
        assertTrue(export(list, "FrmIssueMine").contains("已生成"));

        // apply_no_ is sent both in the query string and in the form body; the saved remark is
        // then read straight from s_issue_mine.
        postForm("FrmIssueMine.modify?apply_no_=" + applyNo, "opera", "modify", "apply_no_", applyNo, "remark1_", "先看");
        assertEquals("先看", new ParamQuery("select remark1_ from s_issue_mine where apply_no_=?", applyNo).open()
                .getString("remark1_"));
        // A blank apply_no_ must return the empty-order-number message instead of changing
        // anything.
        assertTrue(postForm("FrmIssueMine.modifyType", "apply_no_", "", "type_", "1").body().contains("任务编号不允许为空"));

        postForm("FrmIssueMine.modifyType", "apply_no_", applyNo, "type_", "1");
        assertFalse(get("FrmIssueMine").body().contains(title));
    }
}
