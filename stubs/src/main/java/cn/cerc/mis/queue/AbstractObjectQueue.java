// Replacement of the cn.cerc web framework's class of the same name: a queue of typed messages kept
// in the MariaDB queue SqlmqQueue (named by the class); the running program consumes the messages
// of every such Spring bean in the background and hands each one to execute.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.JsonCoder;
import cn.cerc.db.queue.sqlmq.SqlmqQueue;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebSession;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);
    private static ScheduledExecutorService consumer;

    public abstract Class<T> getClazz();

    /** 执行一笔消息，返回 false 为失败 */
    public abstract boolean execute(IHandle handle, T data);

    /** 写入一笔消息（以 handle 的帐套与用户执行），返回其编号 */
    public int append(IHandle handle, T data) {
        return append(handle, data, 0);
    }

    /** 写入一笔 delayTime 秒后才执行的消息 */
    protected int append(IHandle handle, T data, int delayTime) {
        if (!data.validate())
            throw new IllegalArgumentException("消息内容不完整：" + getClass().getSimpleName());
        return queue().push(handle, JsonCoder.toJson(data), "", getClass().getName(), delayTime);
    }

    /** 队列是否暂停消费 */
    protected boolean isStopped() {
        return false;
    }

    private SqlmqQueue queue() {
        return new SqlmqQueue(getClass().getSimpleName());
    }

    /** 消费一笔到期消息，无则返回 false */
    boolean consumeOne() {
        return queue().consume(row -> {
            T data = JsonCoder.gson().fromJson(row.getString("message_"), getClazz());
            return data.validate() && execute(handle(row), data);
        });
    }

    private static IHandle handle(DataRow row) {
        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, row.getString("corp_no_"));
        session.setProperty(ISession.USER_CODE, row.getString("user_code_"));
        return () -> session;
    }

    /** 程序启动时调用：每秒消费各队列的到期消息 */
    @SuppressWarnings("rawtypes")
    public static synchronized void startConsumer() {
        if (consumer != null)
            return;
        consumer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "queue-consumer");
            thread.setDaemon(true);
            return thread;
        });
        consumer.scheduleWithFixedDelay(() -> {
            for (AbstractObjectQueue queue : Application.getContext().getBeansOfType(AbstractObjectQueue.class)
                    .values()) {
                try {
                    while (!queue.isStopped() && queue.consumeOne()) {
                    }
                } catch (RuntimeException e) {
                    log.error("{} {}", queue.getClass().getSimpleName(), e.getMessage(), e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }
}
