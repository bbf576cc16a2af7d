/*
 * Posts IssueCheckTimer and then reads the reminder messages written for one duty user. It checks
 * overdue, unscheduled and unfinished A-level reminders, and that a second run repeats only the
 * A-level one. Orders are registered through the forms and then adjusted by SQL. The messages
 * appear asynchronously, so every check polls the table and waits before asserting.
 */
package site.obvoro.admin.issue.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.task.IssueCheckTimer;
import site.obvoro.start.WebTestBase;

class IssueCheckQueueTest extends WebTestBase {

    /** 以 form 登记需求工单（FrmIssueApply 登记的是任务），再设其责任人与检查所看的栏位 */
    private String order(String form, String title, String duty, String set, Object... values) throws Exception {
        // Every order gets the same project P1 and department D1, so only the extra columns set by
        // the caller tell the orders apart.
        postForm(form + ".append", "opera", "save", "title_", title, "apply_user_", "张三", "type_", "1", "project_", "P1",
                "duty_dept_", "D1");
        String applyNo = new ParamQuery("select apply_no_ from s_issue_apply_total where title_=?", title).open()
                .getString("apply_no_");
        // The parameters follow the placeholder order: the caller's values for set, then
        // duty_user_, then apply_no_. For example, status_=? with values {3} gives {3, duty,
        // applyNo}.
        Object[] params = new Object[values.length + 2];
        System.arraycopy(values, 0, params, 0, values.length);
        params[values.length] = duty;
        params[values.length + 1] = applyNo;
        new ParamQuery("update s_issue_apply_total set " + set + ",duty_user_=? where apply_no_=?", params).execute();
        return applyNo;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, for at least count rows. If that many
     * never appear, it returns the last query's rows rather than failing.
     */
    private DataSet messages(String user, int count) throws InterruptedException {
        DataSet rows = null;
        for (int i = 0; i < 100; i++) {
            rows = new ParamQuery("select Subject_,Content_ from s_usermessages where UserCode_=?", user)
                    .open();
            if (rows.size() >= count)
                break;
            Thread.sleep(100);
        }
        return rows;
    }

    @Test
    void overdueUnscheduledAndUnfinishedOrdersAreSentToTheirDutyUser() throws Exception {
        // The code is taken modulo 100000 to keep the user code short.
        String user = createUser("duty" + System.nanoTime() % 100000, "duty123", "", false);
        signIn("admin", "admin123");
        String title = "检查" + System.nanoTime();
        // A is due yesterday, so it is overdue. C is an A-level order created five days ago with
        // no due date. D is a task with status_ 3. B and E are not asserted on.
        String late = order("FrmIssueApplyAppend", title + "A", user, "schedule_time_=now()-interval 1 day");
        order("FrmIssueApplyAppend", title + "B", user, "schedule_time_=now()+interval 3 day");
        String unscheduled = order("FrmIssueApplyAppend", title + "C", user, "level_='A',create_time_=now()-interval 5 day");
        String task = order("FrmIssueApply", title + "D", user, "level_='A',schedule_time_=now()+interval 3 day,status_=?", 3);
        order("FrmIssueApply", title + "E", user, "level_='A',schedule_time_=now()+interval 3 day,status_=?", 5);

        // The first poll waits for three rows; the pause and second poll let any later messages
        // arrive before the text is checked.
        IssueCheckTimer.post();
        messages(user, 3);
        Thread.sleep(2000);
        DataSet rows = messages(user, 3);
        String text = rows.toString();
        assertTrue(text.contains("工单已逾期：" + late) && text.contains("已经逾期"), text);
        assertTrue(text.contains("工单未填写预计完成日期：" + unscheduled) && text.contains("已创建5天，未填写预计完成日期"), text);
        assertTrue(text.contains("未完成的A级任务：" + task), text);

        // 逾期与未填预计完成日期每天只提醒一次，未完成的A级任务每次都提醒
        IssueCheckTimer.post();
        // After the second run there must be at least four rows. The task subject must appear at
        // least twice, while the overdue and unscheduled subjects each appear exactly once.
        messages(user, 4);
        Thread.sleep(2000);
        rows = messages(user, 4);
        assertTrue(rows.records().stream().filter(row -> row.getString("Subject_").contains(task)).count() >= 2);
        assertEquals(1, rows.records().stream().filter(row -> row.getString("Subject_").contains(late)).count());
        assertEquals(1, rows.records().stream().filter(row -> row.getString("Subject_").contains(unscheduled)).count());
    }
}
