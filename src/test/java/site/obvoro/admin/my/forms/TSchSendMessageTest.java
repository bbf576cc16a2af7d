/*
 * Checks that exporting the sent-message search runs as a background job. Two notify records are
 * appended with a unique text, and the search page supplies an export link that answers with a
 * message id. waitDone then polls s_usermessages until that message reaches the wanted Process_.
 * Only then is the workbook named in the message content downloaded and its cells read.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.WebSession;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.common.core.excel.ExcelFielEntity;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.start.WebTestBase;

public class TSchSendMessageTest extends WebTestBase {

    @Test
    void exportWritesTheSearchedRowsToAWorkbook() throws Exception {
        signIn("admin", "admin123");
        // An export request with an unknown exportKey fails with 500 before any data is set up.
        assertEquals(500, get("TSchSendMessage.exportList?service=TAppSendMsg.search&exportKey=none").statusCode());
        String text = "导出测试" + System.nanoTime();
        // A WebSession built here with corp and user set gives NotifyHistory.append a handle
        // through the lambda, without going through HTTP.
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        NotifyHistory.append(() -> session, "admin", "13800000001", text);
        NotifyHistory.append(() -> session, "admin", "13800000002", text + "B");

        // Searching by the unique text keeps rows from other runs out of the list, and therefore
        // out of the export.
        String page = get("TSchSendMessage?submit=1&SearchText_=" + text).body();
        assertTrue(page.contains("13800000002"), page);
        // The link is taken from the page rather than built by hand, and &amp; is turned back into
        // & because the page escapes it as HTML.
        Matcher link = Pattern.compile("TSchSendMessage\\.exportList\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        String json = get(link.group().replace("&amp;", "&")).body();
        assertTrue(json.contains("\"result\":true"), json);
        // The regex keeps the digits after msgId, with or without quotes. If msgId is missing,
        // replaceAll returns the whole body unchanged and waitDone then fails.
        String msgId = json.replaceAll(".*\"msgId\":\"?(\\d+).*", "$1");

        // Waits for Process_ 3 on this message, giving up after about ten seconds.
        DataRow message = waitDone(msgId, 3);
        // Content_ holds JSON for ExcelFielEntity, whose html text must carry a download link.
        ExcelFielEntity file = new com.google.gson.Gson().fromJson(message.getString("Content_"), ExcelFielEntity.class);
        assertTrue(file.getHtmltext().contains("下载"));
        String url = file.getHtmltext().replaceAll(".*href=\"([^\"]+)\".*", "$1");
        // The uri("x") call only supplies a base that the href is resolved against, so a path-only
        // link becomes a full address.
        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(url))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getSheet(0);
        // Three rows are one header plus the two appended messages. Column 2 of the header is
        // Content_, and row 1 holds the text with B, so the second message sent is listed first.
        assertEquals(3, sheet.getRows());
        assertTrue(sheet.getRow(0)[2].getContents().equals("Content_"));
        assertEquals(text + "B", sheet.getCell(2, 1).getContents());
    }

    /** 等消息 msgId 的执行状态成为 process（最多10秒），返回该消息 */
    public static DataRow waitDone(String msgId, int process) throws Exception {
        // 100 tries with a 100 ms pause between them give the ten-second limit. Each try opens and
        // closes its own connection and statement.
        for (int i = 0; i < 100; i++) {
            try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn
                    .prepareStatement("select Process_,Content_ from s_usermessages where UID_=?")) {
                ps.setString(1, msgId);
                ResultSet rs = ps.executeQuery();
                // A missing row or a different Process_ just leads to another try; only an exact
                // match returns.
                if (rs.next() && rs.getInt(1) == process)
                    return DataRow.of("Process_", process, "Content_", rs.getString(2));
            }
            Thread.sleep(100);
        }
        // After the last try, the failure names the message id and the expected value.
        throw new AssertionError("message " + msgId + " did not reach process " + process);
    }
}
