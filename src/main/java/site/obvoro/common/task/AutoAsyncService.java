/*
 * Background runner for queued asynchronous services. start launches one daemon thread that calls
 * runWaiting one second after the previous pass ends. A pass does nothing while the Redis key
 * holds stop. Otherwise it runs each waiting service message under that message's book and user,
 * then writes the result and final state back to the message.
 */
package site.obvoro.common.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IUserMessage;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 在后台执行异步服务（AsyncService）：程序启动后每秒取出待执行的任务消息，以其帐套与用户执行，并将结果与状态写回该消息；
 * Redis 键 key 的值为 "stop" 时暂停
 */
public class AutoAsyncService {
    private static final Logger log = LoggerFactory.getLogger(AutoAsyncService.class);
    // 运行标志
    public static final String key = MemoryBuffer.buildObjectKey(AutoAsyncService.class);
    private static ScheduledExecutorService runner;

    public static synchronized void start() {
        // Repeated calls return here, so only one runner thread exists.
        if (runner != null)
            return;
        runner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "async-service");
            thread.setDaemon(true);
            return thread;
        });
        runner.scheduleWithFixedDelay(() -> {
            // An exception escaping a scheduled task would cancel all later runs, so every failure
            // is logged here instead.
            try {
                runWaiting();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private static void runWaiting() throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            if ("stop".equals(redis.get(key)))
                return;
        }
        IUserMessage store = AsyncService.userMessage(WebSession::new);
        for (String msgId : store.getWaitList()) {
            DataRow row = store.readAsyncService(msgId);
            // Messages that can't be read, belong to another level or are no longer waiting are
            // skipped.
            if (row == null || row.getInt("Level_") != MessageLevel.Service.ordinal()
                    || row.getInt("Process_") != MessageProcess.wait.ordinal())
                continue;
            ISession session = new WebSession();
            session.setProperty(ISession.CORP_NO, row.getString("CorpNo_"));
            session.setProperty(ISession.USER_CODE, row.getString("UserCode_"));
            IHandle handle = () -> session;
            // Marking the message as working first means a later pass, which only takes messages
            // still waiting, does not start it again.
            store.updateAsyncService(msgId, row.getString("Content_"), MessageProcess.working);
            AsyncService task = new AsyncService(handle).read(row.getString("Content_"));
            task.run();
            store.updateAsyncService(msgId, task.toString(), task.getProcess());
        }
    }
}
