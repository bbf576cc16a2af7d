/*
 * Seeds three consumption rows for the corp, then checks that the search page filters them by date
 * range and by type. It also checks that the export link produces a spreadsheet. The export runs
 * in the background: the link replies with JSON that carries a message id. The test waits for that
 * message, reads the file link from its content, then downloads the workbook and counts its rows.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.my.forms.TSchSendMessageTest;
import site.obvoro.common.core.excel.ExcelFielEntity;
import site.obvoro.start.WebTestBase;

class TSchVIPPayTBTest extends WebTestBase {

    @Test
    void searchShowsTheCorpsConsumptionAndExportsIt() throws Exception {
        // Clearing February first keeps the row counts exact on reruns; the March row falls
        // outside every range searched.
        MysqlQuery.execute("delete from s_vip_pay_tb where CorpNo_='000000' and Date_ like '2025-02%'", List.of());
        for (Object[] row : new Object[][] { { "2025-02-03", 1, 12.5, "短信包" }, { "2025-02-10", 2, 30, "" },
                { "2025-03-01", 1, 99, "下月" } })
            MysqlQuery.execute("insert into s_vip_pay_tb (CorpNo_,Date_,Type_,Amount_,Remark_,AppUser_,AppDate_)"
                    + " values ('000000',?,?,?,?,'admin',now())", List.of(row));
        signIn("admin", "admin123");
        // The February range shows the SMS row, the other-consumption row and its remark, but not
        // the March row.
        String page = get("TSchVIPPayTB?submit=1&Date_From=2025-02-01&Date_To=2025-02-28").body();
        assertTrue(page.contains("发送短信") && page.contains("其他消费") && page.contains("短信包"), page);
        assertFalse(page.contains("下月"));
        // Type_=1 keeps only the first seeded row.
        String sms = get("TSchVIPPayTB?submit=1&Type_=1&Date_From=2025-02-01&Date_To=2025-02-28").body();
        assertTrue(sms.contains("发送短信") && !sms.contains("其他消费"), sms);

        Matcher link = Pattern.compile("TSchVIPPayTB\\.export\\?[^\"']+").matcher(sms);
        assertTrue(link.find(), sms);
        // The page escapes & as &amp; inside the link, so it is unescaped before the request.
        String json = get(link.group().replace("&amp;", "&")).body();
        assertTrue(json.contains("\"result\":true"), json);
        // The regex keeps only the digits after msgId, whether or not they are quoted.
        DataRow message = TSchSendMessageTest.waitDone(json.replaceAll(".*\"msgId\":\"?(\\d+).*", "$1"), 3);
        ExcelFielEntity file = new com.google.gson.Gson().fromJson(message.getString("Content_"), ExcelFielEntity.class);
        // The file link is the href inside the HTML text of the message content.
        String url = file.getHtmltext().replaceAll(".*href=\"([^\"]+)\".*", "$1");
        // The href may be relative, so it is resolved against the forms base address.
        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(url))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getSheet(0);
        // Row 0 comes before the single type-1 row at index 1, whose fourth column holds its
        // remark, so the export keeps the search's type filter.
        assertEquals(2, sheet.getRows());
        assertTrue(sheet.getRow(1)[3].getContents().contains("短信包"));
    }
}
