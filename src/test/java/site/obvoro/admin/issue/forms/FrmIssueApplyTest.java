/*
 * Takes one issue task through the whole form: validation, saving, search and export, assignment
 * with status and logs, the start mark and tracking, and the audit that creates a subtask. It also
 * covers attachments, the task QR code and its scan address, and the project and department
 * filters. The task is found by a title unique to the run. Later steps read the columns and logs
 * that earlier steps wrote, so the order of the steps matters. The two smaller tests check the
 * demand type preset on the append page and the department tabs on the list page.
 */
package site.obvoro.admin.issue.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmIssueApplyTest extends WebTestBase {

    @Test
    void taskIsAddedChangedAssignedFinishedTrackedAndItsFilesKept() throws Exception {
        signIn("admin", "admin123");
        String title = "任务" + System.nanoTime();
        // An empty title is refused before anything is written.
        assertTrue(postForm("FrmIssueApply.append", "opera", "save", "project_", "P1", "duty_dept_", "D1", "apply_user_", "张三",
                "type_", "1", "title_", "").body().contains("不允许为空"));
        postForm("FrmIssueApply.append", "opera", "save", "project_", "P1", "duty_dept_", "D1", "apply_user_", "张三", "type_", "1",
                "title_", title);
        String applyNo = value("select apply_no_ from s_issue_apply_total where title_=?", title);
        String list = get("FrmIssueApply?submit=1&apply_no_=" + applyNo).body();
        assertTrue(list.contains(title) && list.contains("typ1(this"), list);
        // Exporting this one-task list reports one row generated.
        assertTrue(export(list, "FrmIssueApply").contains("已生成（1 笔）"));

        // 指派、排定预计完成并完成（已上线）：记下实际完成时间与状态日志
        postForm("FrmIssueApply.modify?applyNo=" + applyNo, "opera", "save", "apply_no_", applyNo, "title_", title,
                "duty_user_", "admin", "schedule_time_", "2030-01-31", "duration_", "6", "status_", "5", "status_remark_", "上线了");
        // concat gives the user, the date and 1 when practical_time_ was filled, so one string
        // checks all three.
        assertEquals("admin 2030-01-31 1", value("select concat(duty_user_,' ',date(schedule_time_),' ',practical_time_ is not null) "
                + "from s_issue_apply_total where apply_no_=?", applyNo));
        String page = get("FrmIssueApply.modify?applyNo=" + applyNo).body();
        assertTrue(page.contains("已上线") && page.contains("上线了") && page.contains("statusBtn default selected"), page);
        // The detail log records the responsible user changing from empty to admin.
        assertTrue(get("FrmIssueApply.detailLog?applyNo=" + applyNo).body().contains("责任人： → admin"));
        // 不改任何栏位再存一次：不记日志
        String logs = value("select count(*) from s_issue_apply_log where apply_no_=?", applyNo);
        // The fields are the same as the last save, so the log count must not change.
        postForm("FrmIssueApply.modify?applyNo=" + applyNo, "opera", "save", "apply_no_", applyNo, "title_", title,
                "duty_user_", "admin", "schedule_time_", "2030-01-31", "duration_", "6", "status_", "5");
        assertEquals(logs, value("select count(*) from s_issue_apply_log where apply_no_=?", applyNo));
        // Asking for a recheck without a reviewer is refused.
        assertTrue(postForm("FrmIssueApply.modify?applyNo=" + applyNo, "opera", "save", "apply_no_", applyNo, "title_", title,
                "required_recheck_", "1").body().contains("复核人员不允许为空"));

        // 月亮标记（开始处理）后可依任务号跟踪
        postForm("FrmIssueMine.modifyType", "apply_no_", applyNo, "type_", "2");
        // After the mark, tracking by task number links to the executing user admin.
        assertTrue(get("FrmIssueApply.trackIssueByApplyNo?apply_no_=" + applyNo).body().contains("exec_user_=admin"));
        assertTrue(get("FrmIssueApply.trackIssueByExecName?exec_user_=admin&exec_name_=x").body().contains(title));

        // 方案通过后自动生成下级任务
        new ParamQuery("update s_issue_apply_total set check_status_=3 where apply_no_=?", applyNo).execute();
        // check_status_ 3 is set directly first, and agreeing then creates exactly one child task.
        postForm("FrmIssueApply.audit", "isAgree_", "1", "status_", "2", "apply_no_", applyNo);
        assertEquals("1", value("select count(*) from s_issue_apply_total where parent_=?", applyNo));

        // 附件存于 MongoDB，可列出、下载与删除；同一图片亦可作为内容图片上传
        String boundary = "----b" + System.nanoTime();
        // The multipart body is built by hand: one apply_no_ field and one file part whose content
        // is the five bytes hello.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"apply_no_\"\r\n\r\n" + applyNo + "\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"ARFile\"; filename=\"a.png\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String image = "";
        // The same body goes to both upload actions; only the last reply is kept, and it must
        // report uploaded 1.
        for (String funcId : List.of("uploadFile", "upImage"))
            image = client.send(HttpRequest.newBuilder(uri("FrmIssueApply." + funcId)).header("Content-Type",
                    "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(image.contains("\"uploaded\":1"), image);
        // The stored file name and object URL are passed back to the list, download and delete
        // actions.
        String fileName = value("select file_name_ from s_issue_attachment where issue_=?", applyNo);
        String objectUrl = value("select object_url_ from s_issue_attachment where issue_=?", applyNo);
        // The attachment list links to the file under the storage host.
        assertTrue(get("FrmIssueApply.upload?applyNo=" + applyNo).body().contains(ObvoroOss.host() + "/" + objectUrl));
        assertEquals("hello", get("FrmIssueApply.download?fileName=" + fileName + "&issueCode=" + applyNo + "&objectUrl="
                + objectUrl).body());
        // Delete redirects back to the attachment list, and the attachment row is gone afterwards.
        assertTrue(get("FrmIssueApply.deleteFile?fileName=" + fileName + "&issueCode=" + applyNo + "&objectUrl=" + objectUrl)
                .headers().firstValue("Location").orElse("").contains("FrmIssueApply.upload?applyNo=" + applyNo));
        assertEquals("0", value("select count(*) from s_issue_attachment where issue_=?", applyNo));

        // 任务码：生成后扫码（其地址 /i.<code>）转到任务内容，不认识的码由其处理类说明
        assertTrue(get("FrmIssueApply.getQRCode?applyNo=" + applyNo).body().contains("data:image/png;base64"));
        // The code is found through the task number inside its stored data.
        String code = value("select Code_ from s_qrcode where Data_ like ?", "%" + applyNo + "%");
        // A second client shares the cookies, so it stays signed in, and it follows redirects, so
        // the final URI can be compared.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(client.cookieHandler().get())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        assertTrue(browser.send(HttpRequest.newBuilder(uri("").resolve("/i." + code)).build(), HttpResponse.BodyHandlers.ofString())
                .uri().toString().endsWith("/forms/FrmIssueApply.modify?applyNo=" + applyNo));
        assertTrue(browser.send(HttpRequest.newBuilder(uri("").resolve("/i.nosuchcode")).build(),
                HttpResponse.BodyHandlers.ofString()).body().contains("二维码识别失败，未识别到二维码信息"));
        assertTrue(get("FrmIssueApply.processReport").body().contains(title));

        // 项目未勾选「已上线」时内容页仍可打开；如浏览器提交其表单，点选的状态随表单送出
        new ParamQuery("delete from s_issue_project where code_='A23'").execute();
        // The project row is rebuilt on each run with status_5_ 0, and the task is moved onto it.
        new ParamQuery("insert into s_issue_project (CorpNo_,code_,name_,status_5_) values ('000000','A23','项目23',0)").execute();
        new ParamQuery("update s_issue_apply_total set project_='A23' where apply_no_=?", applyNo).execute();
        String modify = get("FrmIssueApply.modify?applyNo=" + applyNo).body();
        assertTrue(modify.contains("查看附件(<span style='color: red'>0</span>)") && modify.contains("name=\"status_\""), modify);
        // The page's search form is posted with status_ set to 6, which is then read back from the
        // task row.
        postForm("FrmIssueApply.modify?applyNo=" + applyNo, browserForm(modify, "search", "status_", "6", "opera", "save"));
        assertEquals("6", value("select status_ from s_issue_apply_total where apply_no_=?", applyNo));
        // 查询的项目条件：代码与名称为两个栏位
        String search = "FrmIssueApply?submit=1&isOnline=1&status_=6&apply_no_=" + applyNo + "&project_=";
        // Searching by the code A23 finds the task, and searching by the old code P1 does not.
        assertTrue(get(search + "A23").body().contains(title) && !get(search + "P1").body().contains(title));
    }

    @Test
    void appendPresetsTheDemandTypeAndSavesIt() throws Exception {
        signIn("admin", "admin123");
        String page = get("FrmIssueApply.append").body();
        // The append page preselects type 1.
        assertTrue(page.contains("<option value=\"1\" selected>需求</option>"), page);
        String title = "预设" + System.nanoTime();
        // The type is not posted explicitly; it comes from the page's form and is saved as 1.
        postForm("FrmIssueApply.append", browserForm(page, "form1", "project_", "P1", "duty_dept_", "D1", "title_", title,
                "opera", "save"));
        assertEquals("1", value("select type_ from s_issue_apply_total where title_=?", title));
    }

    @Test
    void seededDepartmentIsATabThatPostsItsForm() throws Exception {
        signIn("admin", "admin123");
        String page = get("FrmIssueApply").body();
        // The seeded department D0000001 is a labelled tab beside a free-text search field.
        assertTrue(page.matches("(?s).*\"D0000001\"[^>]*>管理部</label>.*") && page.contains("name=\"SearchText_\""), page);
        // 表单中的查询按钮名为 submit，遮住了表单的 submit 方法，页签须以原型上的方法提交
        assertTrue(page.contains("name=\"submit\"") && !page.contains("this.form.submit()")
                && page.contains("value=\"D0000001\" onchange=\"HTMLFormElement.prototype.submit.call(this.form)\""), page);
        // 如此提交的表单不带 submit，所选的页签仍为条件
        page = postForm("FrmIssueApply", "duty_dept_", "D0000001", "SearchText_", "", "MaxRecord_", "500").body();
        // The chosen tab comes back checked.
        assertTrue(page.contains("value=\"D0000001\" checked"), page);
    }
}
