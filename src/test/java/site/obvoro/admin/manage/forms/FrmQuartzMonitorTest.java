/*
 * Checks the queue of asynchronous service tasks. A task queued while the task monitor is stopped
 * stays waiting and runs after startup, and a task calling a missing service ends with an error.
 * Tasks are queued through AsyncService with a session built in code for corp 000000 and user
 * admin. The finally block always restarts the monitor.
 */
package site.obvoro.admin.manage.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.queue.AsyncService;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.my.forms.TSchSendMessageTest;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.start.WebTestBase;

class FrmQuartzMonitorTest extends WebTestBase {

    @Test
    void stoppedTasksWaitUntilStartedAndAreListed() throws Exception {
        signIn("admin", "admin123");
        // This session exists only in code and gives AsyncService the corp and user to run the
        // task as.
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        String subject = "异步测试" + System.nanoTime();
        // The subject ends in nanoTime, so searching by it finds only this run's task.
        AsyncService task = new AsyncService(() -> session).setSign(AdminServices.TAppSendMsg.search).setSubject(subject);
        try {
            assertEquals(302, get("FrmQuartzMonitor.shutdown").statusCode());
            assertTrue(task.exec());
            // exec queues the task and puts the message id in the head field _msgId_, which is
            // then used to poll for its state.
            String msgId = task.dataOut().head().getString("_msgId_");
            Thread.sleep(1500);
            TSchSendMessageTest.waitDone(msgId, 1);
            String page = get("FrmQuartzMonitor?submit=1&Process_=&SearchText_=" + subject).body();
            // While the monitor is stopped, the task is listed as still queued.
            assertTrue(page.contains("服务器运行标记： stop") && page.contains(subject) && page.contains("排队中"), page);

            get("FrmQuartzMonitor.startup");
            String content = TSchSendMessageTest.waitDone(msgId, 3).getString("Content_");
            // The stored content is read back into a new AsyncService, and the result state must
            // be positive.
            assertTrue(new AsyncService(() -> session).read(content).dataOut().state() > 0, content);
            page = get("FrmQuartzMonitor?submit=1&Process_=3&SearchText_=" + subject).body();
            assertTrue(page.contains(subject) && page.contains("执行成功"), page);
        } finally {
            get("FrmQuartzMonitor.startup");
        }
    }

    @Test
    void aFailingServiceEndsTheTaskInError() throws Exception {
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        // The service sign names a service that does not exist. exec still accepts the task, and
        // the failure only shows after it runs.
        AsyncService task = new AsyncService(() -> session).setSign(new ServiceSign("SvrNotThere.search"))
                .setSubject("异步失败");
        assertTrue(task.exec());
        String content = TSchSendMessageTest.waitDone(task.dataOut().head().getString("_msgId_"), 4)
                .getString("Content_");
        // The error message kept with the result must say that the service does not exist.
        assertTrue(new AsyncService(() -> session).read(content).dataOut().message().contains("不存在"), content);
    }
}
