/*
 * Tests two flows through FrmMessages. First, admin starts an export from TSchSendMessage and
 * waits for it through TSchSendMessageTest.waitDone. Admin then checks the list, the detail and
 * the monitor JSON, downloads the xls, and sees the process reach finish after the download
 * request. Second, a message sent by the program to a fresh user is seen as unread, read, marked
 * unread again, and cleared by readAll.
 */
package site.obvoro.admin.my.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.WebSession;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jxl.Workbook;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.start.WebTestBase;

class FrmMessagesTest extends WebTestBase {

    @Test
    void exportMessageIsListedShownDownloadedAndFinished() throws Exception {
        signIn("admin", "admin123");
        String page = get("TSchSendMessage?submit=1&SearchText_=messages").body();
        // Takes the first exportList link on the search page.
        Matcher link = Pattern.compile("TSchSendMessage\\.exportList\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        // The greedy leading .* makes the capture take the digits after the last msgId key, quoted
        // or not. Without DOTALL the response has to be on one line.
        String msgId = get(link.group().replace("&amp;", "&")).body().replaceAll(".*\"msgId\":\"?(\\d+).*", "$1");
        TSchSendMessageTest.waitDone(msgId, 3);

        page = get("FrmMessages?submit=search&Status_=0&Content_=").body();
        assertTrue(page.contains("FrmMessages.show?msgId=" + msgId) && page.contains("【执行成功】")
                && page.contains("<td style=\"text-align:center\">导出Excel</td>"), page);
        page = get("FrmMessages.show?msgId=" + msgId).body();
        assertTrue(page.contains("下载") && page.contains(".xls"), page);

        String json = get("FrmMessages.monitor?msgId=" + msgId).body();
        assertTrue(json.contains("\"process\":\"ok\""), json);
        // The ossUrl value is extracted from the monitor JSON. Resolving it against the base
        // handles both relative and absolute URLs, since resolve returns an absolute URI
        // unchanged.
        String url = json.replaceAll(".*\"ossUrl\":\"([^\"]+)\".*", "$1");
        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(uri("x").resolve(URI.create(url))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The download must be a readable Excel workbook with exactly one sheet.
        assertEquals(1, Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getNumberOfSheets());

        // Asking for the download again returns JSON with ossUrl, and after this the monitor is
        // expected to report finish.
        assertTrue(get("FrmMessages.download?msgId=" + msgId).body().contains("\"ossUrl\""));
        TSchSendMessageTest.waitDone(msgId, 5);
        assertTrue(get("FrmMessages.monitor?msgId=" + msgId).body().contains("\"process\":\"finish\""));
    }

    @Test
    void aMessageSentByTheProgramIsReadMarkedUnreadAndAllRead() throws Exception {
        String user = createUser("msg01", "pass123", "SysAdmin", false);
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        String subject = "程序通知" + System.nanoTime();
        String msgId = new MVDefaultSender("admin", subject, "内容" + subject).send(() -> session, user);
        signIn(user, "pass123");
        assertTrue(get("FrmMessages.unread").body().contains("FrmMessages.show?msgId=" + msgId));
        // newest=true redirects to the latest message, which should be the one just sent.
        assertTrue(get("FrmMessages.show?newest=true").headers().firstValue("Location").orElse("").endsWith("msgId=" + msgId));
        assertTrue(get("FrmMessages.show?msgId=" + msgId).body().contains("内容" + subject));
        // Opening the message marks it read, so it leaves the unread list.
        assertFalse(get("FrmMessages.unread").body().contains("msgId=" + msgId));

        // opera 0 with the message id in uids marks that message unread again.
        postForm("FrmMessages.update_status", "uids", msgId, "opera", "0");
        assertTrue(get("FrmMessages?submit=search&Status_=0&Content_=" + subject).body().contains("消息状态更新成功！"));
        assertTrue(get("FrmMessages.unread").body().contains("msgId=" + msgId));
        get("FrmMessages.readAll");
        // After readAll, the phone layout shows the all-read notice together with the message.
        String page = get("FrmMessages?device=phone").body();
        assertTrue(page.contains("全部已读！") && page.contains(subject), page);
        assertTrue(get("FrmMessages.unread").body().contains("您没有任何未读消息"));
    }
}
