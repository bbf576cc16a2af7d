// Replacement of the cn.cerc web framework's class of the same name: connections to the Redis
// that the settings name (redis.host, redis.port).
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisFactory {
    private static JedisPool pool;

    public static synchronized Jedis getJedis() {
        if (pool == null) {
            ServerConfig config = ServerConfig.getInstance();
            pool = new JedisPool(config.getProperty("redis.host", "localhost"),
                    Integer.parseInt(config.getProperty("redis.port", "6379")));
        }
        return pool.getResource();
    }
}
