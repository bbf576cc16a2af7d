/*
 * Covers test programs and their execution as admin. createProgram makes a program with two plans,
 * which is then edited and has one plan deleted. The execution screen starts a run, records a pass
 * and a fail, follows a plan renumbering and shows a total page; stored values are read back
 * through the base class's value helper.
 */
package site.obvoro.admin.testplan.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class FrmTestProgramTest extends WebTestBase {

    @Test
    void programWithTwoPlansIsChangedAndOneStepDeleted() throws Exception {
        signIn("admin", "admin123");
        // An empty title gives an empty response body, and the not-empty message then shows on the
        // main page.
        assertTrue(get(append("")).body().isEmpty());
        assertTrue(get("FrmTestProgram").body().contains("不允许为空"));
        String title = "方案" + System.nanoTime();
        String no = createProgram(title);

        postForm("FrmTestProgram.modify?no=" + no, "opera", "modify", "title_", title, "group_", "库存", "level_", "1",
                "used_", "1");
        // The group change is read directly from s_test_program.
        assertEquals("库存", value("select group_ from s_test_program where test_no_=?", no));
        String page = get("FrmTestProgram.modify?no=" + no).body();
        // The reloaded modify page shows the save message and plan 1's title.
        assertTrue(page.contains("保存成功") && page.contains("登录页面"), page);

        // Deleting plan it=2 leaves one plan.
        postForm("FrmTestProgram.modifyPlan?no=" + no + "&it=2", "opera", "delete");
        assertEquals("1", value("select count(*) from s_test_plan_info where test_no_=?", no));
        assertTrue(get("FrmTestProgram?submit=search&test_no_=" + no).body().contains(title));
    }

    @Test
    void executionRecordsAPassAndAFail() throws Exception {
        signIn("admin", "admin123");
        String no = createProgram("执行" + System.nanoTime());
        String page = get("FrmTestProgramExec.modify?no=" + no).body();
        // Before a run starts the page offers only startExec, with no updateExec or interrupt
        // button.
        assertTrue(page.contains("startExec(") && !page.contains("updateExec(") && !page.contains("中断测试"), page);
        get("FrmTestProgramExec.start?no=" + no + "&version=beta");
        // Starting with version beta creates an execution row with status 0.
        assertEquals("0", value("select status_ from s_test_program_exec where test_no_=?", no));
        page = get("FrmTestProgramExec.modify?no=" + no).body();
        assertTrue(page.contains("\"1\",\"1\",\"1\")'>通过") && page.contains("中断测试"), page);
        assertTrue(page.contains("FrmTestProgramExec.total?no=" + no), page);

        get("FrmTestProgramExec.updateExec?no=" + no + "&testIt=1&it=1&status=1&remark=ok");
        // A pass on plan 1 leaves the run status at 0.
        assertEquals("0", value("select status_ from s_test_program_exec where test_no_=?", no));
        get("FrmTestProgramExec.updateExec?no=" + no + "&testIt=2&it=1&status=2&remark=" + URLEncoder.encode("按钮无效", StandardCharsets.UTF_8));
        // A fail (status=2) on plan 2 sets the run status to 2; the remark is URL-encoded because
        // it is Chinese.
        assertEquals("2", value("select status_ from s_test_program_exec where test_no_=?", no));
        page = get("FrmTestProgramExec.modifyPlan?no=" + no + "&it=2").body();
        assertTrue(page.contains("按钮无效"), page);
        get("FrmTestProgram.modifyIt?no=" + no + "&it=2&newIt=5");
        assertTrue(get("FrmTestProgramExec.modifyPlan?no=" + no + "&it=5").body().contains("按钮无效"));
        page = get("FrmTestProgramExec.total?no=" + no).body();
        // Passes if either the total page's heading or the program number is present.
        assertTrue(page.contains("测试执行记录") || page.contains(no), page);
    }

    /** 增加测试方案与其两个计划（1 登录页面、2 退出），返回其编号 */
    private String createProgram(String title) throws Exception {
        get(append(title));
        // The program is found by its title, which callers make unique with nanoTime.
        String no = value("select test_no_ from s_test_program where title_=?", title);
        // Both plans target WebDefault, numbered 1 and 2.
        for (String[] plan : new String[][] { { "1", "登录页面" }, { "2", "退出" } })
            postForm("FrmTestProgram.appendPlan?no=" + no, "opera", "append", "test_obj_", "WebDefault",
                    "test_it_", plan[0], "title_", plan[1]);
        assertEquals("2", value("select count(*) from s_test_plan_info where test_no_=?", no));
        return no;
    }

    /**
     * The title is URL-encoded; an empty title gives "title=".
     */
    private static String append(String title) {
        return "FrmTestProgram.append?title=" + URLEncoder.encode(title, StandardCharsets.UTF_8);
    }
}
