package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jxl.Workbook;
import site.obvoro.start.WebTestBase;

class FrmMessagesTest extends WebTestBase {

    @Test
    void exportMessageIsListedShownDownloadedAndFinished() throws Exception {
        signIn("admin", "admin123");
        String page = get("TSchSendMessage?submit=1&SearchText_=messages").body();
        Matcher link = Pattern.compile("TSchSendMessage\\.exportList\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        String msgId = get(link.group().replace("&amp;", "&")).body().replaceAll(".*\"msgId\":\"?(\\d+).*", "$1");
        TSchSendMessageTest.waitDone(msgId, 3);

        page = get("FrmMessages?submit=search&Status_=0&Content_=").body();
        assertTrue(page.contains("FrmMessages.show?msgId=" + msgId) && page.contains("【执行成功】"), page);
        page = get("FrmMessages.show?msgId=" + msgId).body();
        assertTrue(page.contains("下载") && page.contains(".xls"), page);

        String json = get("FrmMessages.monitor?msgId=" + msgId).body();
        assertTrue(json.contains("\"process\":\"ok\""), json);
        String url = json.replaceAll(".*\"ossUrl\":\"([^\"]+)\".*", "$1");
        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(url))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(1, Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getNumberOfSheets());

        assertTrue(get("FrmMessages.download?msgId=" + msgId).body().contains("\"ossUrl\""));
        TSchSendMessageTest.waitDone(msgId, 5);
        assertTrue(get("FrmMessages.monitor?msgId=" + msgId).body().contains("\"process\":\"finish\""));
    }
}
