/*
 * Drives the custom-function screen over HTTP as a freshly created SysAdmin user. An append with
 * an unknown company code is refused, then an append with company 000000 is accepted and found in
 * the search list. The record is modified through the code scraped from its modify link, deleted,
 * and finally added again by uploading a generated spreadsheet. importSheet builds that .xls in
 * memory with jxl and posts it as a hand-written multipart body through the base class's client
 * and uri helpers.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.obvoro.start.WebTestBase;

class FrmCustomFunctionTest extends WebTestBase {

    @Test
    void registersChangesImportsAndDeletesACustomMenu() throws Exception {
        // The nanoTime suffix makes the menu name unique per run, so each search by searchText_
        // only matches rows this test created.
        String menu = "Frm" + System.nanoTime();
        createUser("cfun01", "pass123", "SysAdmin", false);
        signIn("cfun01", "pass123");
        assertTrue(get("McMenus").body().contains("href=\"FrmCustomFunction\""));
        assertTrue(postForm("FrmCustomFunction.append", "opera", "append", "CustomCorpNo_", "999999", "Menu_", menu,
                "Content_", "报表").body().contains("公司别 999999 不存在"));
        assertTrue(postForm("FrmCustomFunction.append", "opera", "append", "CustomCorpNo_", "000000", "Menu_", menu,
                "Content_", "客制报表").body().contains("保存成功！"));
        String list = get("FrmCustomFunction?submit=1&searchText_=" + menu).body();
        // The record code is taken from the modify link in the list page; the pattern accepts only
        // digits and dashes.
        Matcher matcher = Pattern.compile("FrmCustomFunction\\.modify\\?Code_=([0-9-]+)").matcher(list);
        assertTrue(list.contains("客制报表") && matcher.find(), list);
        String code = matcher.group(1);
        assertTrue(postForm("FrmCustomFunction.modify?Code_=" + code, "opera", "modify", "CustomCorpNo_", "000000",
                "Menu_", menu, "Content_", "改后报表").body().contains("保存成功！"));
        // Delete answers with a 302 redirect, so its success message only shows up on the next
        // list load.
        assertEquals(302, get("FrmCustomFunction.delete?Code_=" + code).statusCode());
        list = get("FrmCustomFunction?submit=1&searchText_=" + menu).body();
        assertTrue(list.contains("删除成功！") && !list.contains("改后报表"), list);

        // The first row (company 000000) should import and the second (999999) should be refused,
        // so the result page reports 2 rows read and 1 succeeded, plus the error for the bad
        // company; the remark column is left empty.
        String page = importSheet(new String[][] { { "000000", menu, "导入报表", "" }, { "999999", menu, "坏行", "" } });
        assertTrue(page.contains("共导入 2 笔，成功 1 笔") && page.contains("公司别 999999 不存在"), page);
        assertTrue(get("FrmCustomFunction?submit=1&searchText_=" + menu).body().contains("导入报表"));
    }

    /**
     * Writes a one-sheet workbook with the four column titles in row 0 and rows[r] in row r+1, so
     * every inner array needs at least four entries; returns the import response body as text.
     */
    private String importSheet(String[][] rows) throws Exception {
        String[] titles = { "客制化公司别", "所属菜单", "客制化功能描述", "备注" };
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        // Each title is written together with its column's data cells; jxl places a cell by its
        // column and row, so the loop order does not change the sheet.
        for (int col = 0; col < titles.length; col++) {
            sheet.addCell(new Label(col, 0, titles[col]));
            for (int row = 0; row < rows.length; row++)
                sheet.addCell(new Label(col, row + 1, rows[row][col]));
        }
        // The workbook bytes are only complete in xls after write and close, which is why both
        // come before toByteArray below.
        workbook.write();
        workbook.close();
        String boundary = "----custom";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: a plain field importFile=true and the file part file1 named custom.xls; each
        // part opens with "--" plus the boundary, and its headers end with an empty CRLF line.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"custom.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xls.toByteArray());
        // The closing delimiter is the boundary followed by "--".
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The Content-Type header has to carry the same boundary string the body uses, or the
        // parts cannot be split.
        return client.send(HttpRequest.newBuilder(uri("FrmCustomFunction.importExcel"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
