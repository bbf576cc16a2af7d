/*
 * Exercises the personal work-report form over HTTP against the server that WebTestBase starts.
 * The first test checks that a freshly created user with no department can still open the append
 * page. The second test walks reports through submit, draft, modify, a one-day search and Excel
 * import. Each report text gets a nanoTime suffix plus a letter (A to F), so the rows a run
 * creates can be told apart in s_work_report from rows left by earlier runs. Import sheets are
 * built in memory with jxl and posted as multipart, with no file on disk.
 */
package site.obvoro.admin.work.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.obvoro.start.WebTestBase;

class FrmWorkReportMineTest extends WebTestBase {

    @Test
    void aUserWithoutDepartmentOpensTheAppendPage() throws Exception {
        // createUser replaces any existing row for this code, so a rerun resets the password to
        // pass123, and the user signs in with that same password.
        signIn(createUser("000000721", "pass123", "SysAdmin", false), "pass123");
        HttpResponse<String> page = get("FrmWorkReportMine.append");
        // The body is passed as the assertion message, so a failing status shows the server's
        // page.
        assertEquals(200, page.statusCode(), page.body());
    }

    @Test
    void reportsAreWrittenChangedListedAndImported() throws Exception {
        signIn("admin", "admin123");
        String text = "完成" + System.nanoTime();
        // The append page must already offer 管理部 for the admin before the reports are posted with
        // that department.
        assertTrue(get("FrmWorkReportMine.append").body().contains("管理部"));
        String now = new Datetime().toString();
        postForm("FrmWorkReportMine.append", "opera", "append", "CompletedWork_", text + "A", "DeptName_", "管理部",
                "FilingDate_", now);
        // opera=draft saves without submitting, and the check below expects Status_ 0 for such a
        // row.
        postForm("FrmWorkReportMine.append", "opera", "draft", "CompletedWork_", text + "B", "DeptName_", "管理部",
                "FilingDate_", now);
        // The draft is found by its unique text to get its Code_, which keys the modify request
        // and the status checks.
        String code = value("select Code_ from s_work_report where CompletedWork_=?", text + "B");
        assertEquals("0", value("select Status_ from s_work_report where Code_=?", code));
        postForm("FrmWorkReportMine.modify?code=" + code, "opera", "modify", "CompletedWork_", text + "C",
                "DeptName_", "管理部", "FilingDate_", now);
        // Modifying the draft with opera=modify is expected to move it to status 1.
        assertEquals("1", value("select Status_ from s_work_report where Code_=?", code));

        // The first 10 characters of the Datetime text are taken as the day and used as both ends
        // of the search range.
        String today = now.substring(0, 10);
        String page = get("FrmWorkReportMine?opera=search&ApplicantDate_From_=" + today + "&ApplicantDate_To_=" + today)
                .body();
        // B is not checked because the modify step renamed it to C.
        assertTrue(page.contains(text + "A") && page.contains(text + "C"), page);

        // Row D has 日报状态 1 and row E has 5. The page must report 2 rows read, 1 succeeded and a
        // status error, so status 5 is the row that is refused.
        page = importSheet(TITLES, new String[][] { { text + "D", "", "", "系统管理员", "管理部", "1" },
                { text + "E", "", "", "系统管理员", "管理部", "5" } });
        assertTrue(page.contains("共导入 2 笔，成功 1 笔") && page.contains("状态异常"), page);
        // A count of exactly 1 shows D was stored once by the import.
        assertEquals("1", value("select count(*) from s_work_report where CompletedWork_=?", text + "D"));

        // The fourth title is 作者 instead of 发布人, so the header check must name row 1, column 4.
        page = importSheet(new String[] { "今日完成工作", "未完成工作", "需协调工作", "作者" },
                new String[][] { { text + "F", "", "", "系统管理员" } });
        assertTrue(page.contains("第1行第4列：栏位名称应为 发布人"), page);
    }

    /**
     * Titles in the column order the import checks; a title at the wrong position is reported by
     * row and column, as the last assertion shows.
     */
    private static final String[] TITLES = { "今日完成工作", "未完成工作", "需协调工作", "发布人", "部门", "日报状态" };

    /**
     * Writes titles to sheet row 0 and rows[r] to sheet row r+1, then posts the importFile=true
     * field and the workbook as file1. Each data row needs at least titles.length entries, or the
     * inner loop throws ArrayIndexOutOfBoundsException.
     */
    private String importSheet(String[] titles, String[][] rows) throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        for (int col = 0; col < titles.length; col++)
            sheet.addCell(new Label(col, 0, titles[col]));
        for (int row = 0; row < rows.length; row++)
            for (int col = 0; col < titles.length; col++)
                sheet.addCell(new Label(col, row + 1, rows[row][col]));
        // jxl puts the workbook into xls on write; close finishes it before the bytes are copied
        // into the request body.
        workbook.write();
        workbook.close();
        String boundary = "----report";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"report.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xls.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Sends through the shared client, so the session cookie from signIn goes with the upload.
        return client.send(HttpRequest.newBuilder(uri("FrmWorkReportMine.importExcel"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
