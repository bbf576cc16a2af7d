/*
 * Checks that an export queued while the export monitor is stopped stays waiting and runs once the
 * monitor is started again. The export link comes from the message search page. The finally block
 * restarts the monitor even if an assertion fails, so later tests do not find it stopped.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.my.forms.TSchSendMessageTest;
import site.obvoro.start.WebTestBase;

class FrmExportMonitorTest extends WebTestBase {

    @Test
    void stoppedExportsWaitUntilStartedAndAreListed() throws Exception {
        signIn("admin", "admin123");
        String page = get("TSchSendMessage?submit=1&SearchText_=monitor").body();
        Matcher link = Pattern.compile("TSchSendMessage\\.exportList\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        try {
            assertEquals(302, get("FrmExportMonitor.shutdown").statusCode());
            assertTrue(get("FrmExportMonitor").body().contains("服务器运行标记： stop"));
            // The export answers with JSON. The regex keeps only the digits of msgId; if there is
            // no msgId the body is left whole.
            String msgId = get(link.group().replace("&amp;", "&")).body().replaceAll(".*\"msgId\":\"?(\\d+).*", "$1");
            Thread.sleep(1500);
            // waitDone is called with 1 while the monitor is stopped and with 3 after startup.
            // These are the two states the message must pass through.
            TSchSendMessageTest.waitDone(msgId, 1);
            get("FrmExportMonitor.startup");
            TSchSendMessageTest.waitDone(msgId, 3);
            page = get("FrmExportMonitor").body();
            assertTrue(page.contains(">" + msgId + "<") && page.contains("执行成功"), page);
        } finally {
            get("FrmExportMonitor.startup");
        }
    }
}
