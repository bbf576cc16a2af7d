// Replacement of the cn.cerc web framework's class of the same name: one connection to the Redis
// of the settings, for the calls the program makes directly.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

public class Redis implements AutoCloseable {
    private final Jedis jedis = JedisFactory.getJedis();

    /** 有序集合 key 中 member 的分数加上 increment，返回新的分数 */
    public double zincrby(String key, double increment, String member) {
        return jedis.zincrby(key, increment, member);
    }

    /** 哈希 key 中 field 的值，无则为 null */
    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public long del(String key) {
        return jedis.del(key);
    }

    /** 本连接的 Jedis 客户端 */
    public Jedis client() {
        return jedis;
    }

    /** 删除键 key */
    public static void delete(String key) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }
    }

    @Override
    public void close() {
        jedis.close();
    }
}
