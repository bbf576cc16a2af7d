// Replacement of the cn.cerc web framework's class of the same name: a record kept in Redis under
// the key of its buffer type and keys (as MemoryBuffer builds it).
package cn.cerc.db.redis;

import cn.cerc.mis.other.MemoryBuffer;

import redis.clients.jedis.Jedis;

public class RedisRecord {
    /** 缓存记录的生存期（秒） */
    public static final int TIMEOUT = 3600;
    private final String key;

    public RedisRecord(Enum<?> bufferType, String... keys) {
        this.key = MemoryBuffer.buildKey(bufferType, keys);
    }

    /** keys 依次为缓存类别与各键值 */
    public RedisRecord(Object[] keys) {
        StringBuilder key = new StringBuilder();
        for (Object item : keys)
            key.append(key.length() == 0 ? "" : ".").append(item instanceof Enum<?> ? ((Enum<?>) item).name() : item);
        this.key = key.toString();
    }

    /** 删除此记录 */
    public void clear() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
    }
}
