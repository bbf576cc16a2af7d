/*
 * Registers a new user as an issue reviewer and sets the user's statuses. It then records working
 * hours and checks the time report, and finally removes the reviewer. Each step writes rows that
 * later steps read through value(), so the steps must run in this order. The reviewer UID_ fetched
 * after the append is reused for the modify and cancel calls.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.mis.ado.UsedEnum;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmApplyCheckSetTest extends WebTestBase {

    @Test
    void staffIsRegisteredGivenStatusesAndWorkingTime() throws Exception {
        // nanoTime modulo 100000 gives a short user code that usually differs between runs.
        String user = createUser("dev" + System.nanoTime() % 100000, "dev123", "", false);
        signIn("admin", "admin123");
        // An unknown reviewer name is refused.
        assertTrue(postForm("FrmApplyCheckSet.appendSet", "opera", "append", "review_user_", "nobody").body()
                .contains("用户不存在"));
        postForm("FrmApplyCheckSet.appendSet", "opera", "append", "review_user_", "测试" + user, "Code_", user, "remark_", "开发");
        String uid = value("select UID_ from s_issue_auditor where review_user_=?", user);
        assertTrue(get("FrmApplyCheckSet").body().contains("测试" + user));

        // 勾选状态 1 与 3 后保存，再只留 3：状态 1 停用
        get("FrmApplyCheckSet");
        // Each field name is a status number and its value is the user; the second save omits
        // status 1.
        postForm("FrmApplyCheckSet.batchSave", "1", user, "3", user);
        postForm("FrmApplyCheckSet.batchSave", "3", user);
        // group_concat ordered by apply_status_ lists status 1 then status 3, so the expected text
        // is the stopped ordinal, a comma, then the in-use ordinal.
        assertEquals(UsedEnum.已停用.ordinal() + "," + UsedEnum.使用中.ordinal(), value("select group_concat(used_ order by apply_status_) from s_issue_flow_status where review_user_=?", user));

        postForm("FrmApplyCheckSet.modify?uid=" + uid, "opera", "modify", "remark_", "测试", "uid", uid);
        assertEquals("测试", value("select remark_ from s_issue_auditor where UID_=?", uid));

        // develop_time_ 6 is read back as 6.0.
        postForm("FrmIssueDeveloperInfo.batchSave", "user_code_", user, "develop_time_", "6");
        assertTrue(get("FrmIssueDeveloperInfo").body().contains("保存成功"));
        assertEquals("6.0", value("select develop_time_ from s_issue_developer_info where user_code_=?", user));
        // 本周标记开始处理（月亮）3 小时：占可用时间 6 × 5 的 10%
        new ParamQuery("insert into s_issue_apply_flow (CorpNo_,apply_no_,user_code_,type_,mark_,create_time_,cancel_time_) "
                + "values ('000000','GD0',?,2,2,now(),now()+interval 3 hour)", user).execute();
        String report = get("FrmIssueDeveloperTimeReport").body();
        // The report shows 30 available hours and a share of 3/30; the regex accepts 10% or 10.0%.
        assertTrue(report.contains("测试" + user) && report.contains("30") && report.matches("(?s).*>10(\\.0)?%<.*"), report);

        // Cancel deletes the reviewer row, so the count drops to 0.
        postForm("FrmApplyCheckSet.modify?uid=" + uid, "opera", "cancel", "uid", uid);
        assertEquals("0", value("select count(*) from s_issue_auditor where UID_=?", uid));
    }
}
