// Replacement of the cn.cerc web framework's class of the same name: a lock on group:key held in
// the Redis of the settings (SET NX with an expiry), released on close.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private final String key;
    private long timeout = 10000;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "lock:" + group + ":" + key;
    }

    /** 锁的最长持有时间（毫秒），到期自动释放 */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** 在 waitMillis 毫秒内取得锁则返回 true，flag 记为锁的持有说明 */
    public boolean requestLock(String flag, int waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, flag, SetParams.setParams().nx().px(timeout)))) {
                    locked = true;
                    return true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } while (System.currentTimeMillis() < end);
        }
        return false;
    }

    @Override
    public void close() {
        if (locked)
            Redis.delete(key);
        locked = false;
    }
}
