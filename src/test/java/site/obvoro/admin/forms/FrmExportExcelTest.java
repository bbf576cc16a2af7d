/*
 * Checks that the export form turns a posted JSON data set into an Excel workbook read back with
 * jxl, and that an empty body is refused with a fixed text.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.start.WebTestBase;

class FrmExportExcelTest extends WebTestBase {

    @Test
    void postedDataSetComesBackAsWorkbook() throws Exception {
        // Two records with two fields each; the workbook should hold a header row plus one row per
        // record.
        String json = "{\"body\":[{\"Code_\":\"A01\",\"Name_\":\"张三\"},{\"Code_\":\"A02\",\"Name_\":\"李四\"}]}";
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(uri("FrmExportExcel?filename=users.xls"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        // The filename query parameter is echoed as the download name.
        assertTrue(response.headers().firstValue("Content-Disposition").orElse("").endsWith("filename=users.xls"));
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.body())).getSheet(0);
        // 3 rows: one header plus two records.
        assertEquals(3, sheet.getRows());
        // jxl's getCell takes column first, so (1, 0) is the header of the second column.
        assertEquals("Name_", sheet.getCell(1, 0).getContents());
        // Row 2 is the second record, whose Name_ is in column 1.
        assertEquals("李四", sheet.getCell(1, 2).getContents());
    }

    @Test
    void emptyBodyIsRefused() throws Exception {
        assertEquals("dataSet can not be empty", post("FrmExportExcel", "").body());
    }
}
