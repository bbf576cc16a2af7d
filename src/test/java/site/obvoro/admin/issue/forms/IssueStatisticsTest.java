/*
 * Checks the issue statistics and report pages against data built fresh before each test. That
 * data is one department, one staff user in it and two orders assigned to that user by SQL
 * updates. Each test filters a page by that department or user and asserts which order titles
 * appear. Setup leaves the admin signed in, and the tests keep that session unless they sign in
 * again.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

/** 统计画面：部门 dept 的员工 user 负责两张工单，done 昨日已上线，late 逾期未完成 */
class IssueStatisticsTest extends WebTestBase {
    /**
     * The fields are refilled before every test; done and late hold order titles, not order
     * numbers.
     */
    private String dept, user, done, late;

    /**
     * Registers an order through the form, then forces duty_user_ plus the raw SQL fragment in
     * set. It returns the title, which the tests use to find the order.
     */
    private String order(String title, String set) throws Exception {
        postForm("FrmIssueApplyAppend.append", "opera", "save", "title_", title, "apply_user_", "张三", "type_", "1");
        // set is joined into the SQL text, so its own placeholders are not allowed; the only
        // parameters are user, then title.
        new ParamQuery("update s_issue_apply_total set duty_user_=?," + set + " where title_=?", user, title).execute();
        return title;
    }

    @BeforeEach
    void twoOrdersOfOneDepartment() throws Exception {
        // One id of at most eight digits is shared by the department code, the user code and both
        // titles, keeping each test's rows apart.
        String id = String.valueOf(System.nanoTime() % 100000000);
        dept = "D" + id;
        new ParamQuery("insert into s_dept (CorpNo_,Code_,Name_) values ('000000',?,?)", dept, "部门" + id).execute();
        // The returned code is used both for signing in and as duty_user_, so it must exist before
        // order() runs.
        user = createUser("s" + id, "s123", "", false);
        new ParamQuery("update s_userinfo set DeptCode_=? where Code_=?", dept, user).execute();
        signIn("admin", "admin123");
        // done is finished a day before its due time (status_ 5), while late has status_ 3 and was
        // due two days ago.
        done = order("完成" + id, "status_=5,schedule_time_=now(),practical_time_=now()-interval 1 day");
        late = order("逾期" + id, "status_=3,schedule_time_=now()-interval 2 day");
    }

    @Test
    void trackFinishIssueListsTheOrdersPutOnline() throws Exception {
        // 员工以月亮标记开始处理两张工单，再取消标记：done 此时已上线
        signIn(user, "s123");
        // Order numbers are looked up per title, because the fixture keeps only titles.
        for (String title : new String[] { done, late }) {
            String applyNo = new ParamQuery("select apply_no_ from s_issue_apply_total where title_=?", title).open()
                    .getString("apply_no_");
            get("FrmIssueMine.modifyType?type_=2&apply_no_=" + applyNo);
            get("FrmIssueMine.modifyType?type_=2&apply_no_=" + applyNo);
        }
        signIn("admin", "admin123");
        // Filtered by department, the finished-orders page must list done with its staff member
        // shown as 测试 plus the user code, and must leave out late.
        String body = get("FrmTrackFinishIssue?submit=1&dept_=" + dept).body();
        assertTrue(body.contains(done) && body.contains("测试" + user), body);
        assertFalse(body.contains(late));
    }

    @Test
    void issueStatisticalSplitsOnTimeAndDelayedOrders() throws Exception {
        // The department name is 部门 plus the id; substring(1) drops the D, so D12345 is shown as
        // 部门12345.
        assertTrue(get("FrmIssueStatistical?submit=1&duty_dept_=" + dept).body().contains("部门" + dept.substring(1)));
        // The delay, normal and unfinish views must split the two orders: late appears only as
        // delayed and unfinished, done only as on time.
        String delayed = get("FrmIssueStatistical.delay?submit=1&dept_code_=" + dept).body();
        assertTrue(delayed.contains(late) && !delayed.contains(done), delayed);
        String normal = get("FrmIssueStatistical.normal?submit=1&dept_code_=" + dept).body();
        assertTrue(normal.contains(done) && !normal.contains(late), normal);
        String unfinished = get("FrmIssueStatistical.unfinish?submit=1&dept_code_=" + dept).body();
        assertTrue(unfinished.contains(late) && !unfinished.contains(done));
        // Both pages are joined into one string. The last occurrence of late must come after the
        // seven-day page's title tag, so that page itself has to list late. done only needs to
        // appear somewhere.
        String all = get("FrmIssueStatistical.total?submit=1&dept_code_=" + dept).body()
                + get("FrmIssueStatistical.sevenAdd?submit=1&dept_code_=" + dept).body();
        assertTrue(all.indexOf(done) >= 0 && all.lastIndexOf(late) > all.indexOf("近七天新增任务</title>"));
    }

    @Test
    void developEfficiencyCountsByDepartmentAndStaff() throws Exception {
        String panel = get("FrmDevelopEfficiency?submit=1&dept_code_=" + dept).body();
        assertTrue(panel.contains("部门" + dept.substring(1)) && panel.contains("测试" + user), panel);
        // The range runs from yesterday to today, so it covers done's practical time one day back.
        String month = "&start_date_=" + new FastDate().inc(Datetime.DateType.Day, -1) + "&end_date_="
                + new FastDate();
        assertTrue(get("FrmDevelopEfficiency.getCountByStaff?submit=1&usercode_=" + user + month).body()
                .contains("测试" + user));
        assertTrue(get("FrmDevelopEfficiency.getCountByDept?submit=1&dept_code_=" + dept + month).body()
                .contains("部门" + dept.substring(1)));
        // An empty deptCode must return the empty-department-code message.
        assertTrue(get("FrmDevelopEfficiency.showDetailByStaff?deptCode=&deptName=x").body().contains("部门编号不能为空"));
        // This action takes startDate and endDate, so the same range string is reused with its
        // parameter names replaced.
        assertTrue(get("FrmDevelopEfficiency.showDetailByStaff?deptCode=" + dept + "&deptName=x" + month.replace("start_date_",
                "startDate").replace("end_date_", "endDate")).body().contains("测试" + user));
    }

    @Test
    void achievementsShowTheDepartmentAndItsRank() throws Exception {
        String panel = get("FrmAchievements").body();
        assertTrue(panel.contains("部门" + dept.substring(1)), panel);
        // 按预计完成时间统计：late 改为下周到期，本周只计 done，下周计 late
        new ParamQuery("update s_issue_apply_total set schedule_time_=now()+interval 7 day where title_=?", late).execute();
        // With only done due this week, the rank must show the user at 100%; the regex also
        // accepts forms such as 100.0%.
        String rank = get("FrmAchievementsRank?submit=1&dept_code_=" + dept).body();
        assertTrue(rank.contains("测试" + user) && rank.matches("(?s).*100(\\.0+)?%.*"), rank);
        // Asking for the date seven days ahead, the page must hold neighbouring cells 1 and then
        // 0.
        rank = get("FrmAchievementsRank?submit=1&dept_code_=" + dept + "&date_=" + new FastDate().inc(Datetime.DateType.Day, 7)).body();
        assertTrue(rank.matches("(?s).*>1</td>\\s*<td[^>]*>0</td>.*"), rank);
    }

    @Test
    void taskRealTimeShowsTheOrderItsStaffMarkedAsHandling() throws Exception {
        // The user is added as a review user before the real-time pages are queried by workname_
        // and review_user_.
        postForm("FrmApplyCheckSet.appendSet", "opera", "append", "review_user_", user, "Code_", user);
        String applyNo = new ParamQuery("select apply_no_ from s_issue_apply_total where title_=?", late).open()
                .getString("apply_no_");
        // The flow row has no cancel_time_, so the mark stays open and late is shown as being
        // handled by the user.
        new ParamQuery("insert into s_issue_apply_flow (CorpNo_,apply_no_,user_code_,type_,mark_,create_time_) values "
                + "('000000',?,?,2,2,now())", applyNo, user).execute();
        assertTrue(get("FrmTaskRealTime").body().contains("正在处理的A级任务数"));
        String body = get("FrmTaskRealTime?submit=1&workname_=" + user).body();
        assertTrue(body.contains(late) && body.contains("测试" + user), body);
        // The daily progress page for that reviewer must contain the literal text xx:xx.
        assertTrue(get("FrmTaskRealTime.searchDailyProgress?submit=1&review_user_=" + user).body().contains("xx:xx"));
    }

    @Test
    void planWeeklyReportListsTheOrdersDueThisWeek() throws Exception {
        // An empty status_ must include done, while status_=-1 must leave it out.
        String body = get("FrmIssuePlanWeeklyReport?submit=1&status_=&dept_=" + dept).body();
        assertTrue(body.contains(done) && body.contains("测试" + user), body);
        assertFalse(get("FrmIssuePlanWeeklyReport?submit=1&status_=-1&dept_=" + dept).body().contains(done));
    }
}
