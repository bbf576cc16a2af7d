/*
 * Tests the IUserMessage store bean against the Redis and database of the WebTestBase environment.
 * One test pauses the background async service with a Redis key. It then appends a waiting service
 * record, finds it in the wait list, reads it back, updates it to ok and checks that it has left
 * the wait list; the key is removed whatever the outcome. The other test sends through
 * MVDefaultSender and reads the stored row back through the store.
 */
package site.obvoro.admin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.task.AutoAsyncService;
import site.obvoro.start.WebTestBase;

class UserMessageTest extends WebTestBase {

    /**
     * Each call builds a new store bound to a fresh session for corp 000000 and user admin.
     * appendRecord takes the recipient as its own argument, so AppUser_ holds this session user
     * (admin) while UserCode_ holds the recipient.
     */
    private IUserMessage store() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        IUserMessage store = Application.getBean(IUserMessage.class);
        store.setSession(session);
        return store;
    }

    @Test
    void asyncTaskIsStoredReadAndUpdated() {
        // 暂停后台的异步服务，免得它先取走这笔待执行的任务
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.set(AutoAsyncService.key, "stop");
        }
        // The finally block deletes the stop key even when an assertion fails, so later tests
        // never run with the async service still held.
        try {
            checkAsyncTask();
        } finally {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(AutoAsyncService.key);
            }
        }
    }

    private void checkAsyncTask() {
        IUserMessage store = store();
        // The record is created with MessageProcess.wait, which is why getWaitList is expected to
        // contain its id right away.
        String msgId = store.appendRecord("000000", "msgtest1", MessageLevel.Service, "导出", "{}", MessageProcess.wait, "");
        assertFalse(msgId.isEmpty());
        assertTrue(store.getWaitList().contains(msgId));

        DataRow row = store.readAsyncService(msgId);
        assertEquals("msgtest1", row.getString("UserCode_"));
        // Level_ is stored as the enum's ordinal, not its name, so the assertion compares
        // ordinals.
        assertEquals(MessageLevel.Service.ordinal(), row.getInt("Level_"));
        assertEquals("admin", row.getString("AppUser_"));

        // Moving the record to ok both rewrites Content_ and removes it from the wait list; the
        // next two assertions check each effect.
        assertTrue(store.updateAsyncService(msgId, "done", MessageProcess.ok));
        assertEquals("done", store.readAsyncService(msgId).getString("Content_"));
        assertFalse(store.getWaitList().contains(msgId));
        // Id "0" stands for a record that does not exist: the update reports false and the read
        // returns null rather than throwing.
        assertFalse(store.updateAsyncService("0", "x", MessageProcess.ok));
        assertNull(store.readAsyncService("0"));
    }

    @Test
    void senderWritesThroughTheStore() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        // send returns the new message id. The backtick-joined content has to come back unchanged
        // in Content_.
        String msgId = new MVDefaultSender("admin", "<智能FAQ>", "问题一`问题二").send(() -> session, "msgtest2");
        DataRow row = store().readAsyncService(msgId);
        assertEquals("问题一`问题二", row.getString("Content_"));
        // Unlike appendRecord above, a message sent this way is stored with process stop.
        assertEquals(MessageProcess.stop.ordinal(), row.getInt("Process_"));
    }
}
