// Replacement of the cn.cerc web framework's class of the same name: a set of named values kept
// in a Redis hash whose key is the buffer type and the given keys.
package cn.cerc.mis.other;

import cn.cerc.db.redis.JedisFactory;

import redis.clients.jedis.Jedis;

public class MemoryBuffer implements AutoCloseable {
    private final String key;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = buildKey(bufferType, keys);
    }

    /** 缓存类别与各键值以 . 相连，如 getUserForm.admin.TFrmUserMenu */
    public static String buildKey(Enum<?> bufferType, String... keys) {
        return keys.length == 0 ? bufferType.name() : bufferType.name() + "." + String.join(".", keys);
    }

    /** 缓存类别 bufferType 各键的前缀 */
    public static String prefix(Enum<?> bufferType) {
        return bufferType.name();
    }

    /** 以类名与各键值（以 . 相连）为 Redis 键，供一个类存放其单个值 */
    public static String buildObjectKey(Class<?> clazz, Object... keys) {
        StringBuilder key = new StringBuilder(clazz.getName());
        for (Object item : keys)
            key.append(".").append(item);
        return key.toString();
    }

    /** 删除缓存类别与各键值所指的缓存 */
    public static void delete(Enum<?> bufferType, String... keys) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(buildKey(bufferType, keys));
        }
    }

    public String getKey() {
        return key;
    }

    /** 清除缓存中的全部值 */
    public void clear() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
    }

    /** 缓存中还没有任何值 */
    public boolean isNull() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return !jedis.exists(key);
        }
    }

    /** 缓存中的全部值 */
    public cn.cerc.db.core.DataRow getRecord() {
        cn.cerc.db.core.DataRow record = new cn.cerc.db.core.DataRow();
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hgetAll(key).forEach(record::setValue);
        }
        return record;
    }

    public String getString(String field) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            String value = jedis.hget(key, field);
            return value == null ? "" : value;
        }
    }

    /** 字段的值，无值时为 null */
    public Object getValue(String field) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.hget(key, field);
        }
    }

    public boolean getBoolean(String field) {
        return "true".equals(getString(field));
    }

    /** 数字值，无值或非数字时为 0 */
    public int getInt(String field) {
        String value = getString(field);
        return value.matches("-?\\d+") ? Integer.parseInt(value) : 0;
    }

    /** 存入字段的值：枚举存其序号 */
    public MemoryBuffer setValue(String field, Object value) {
        if (value instanceof Enum<?>)
            value = ((Enum<?>) value).ordinal();
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, field, value == null ? "" : value.toString());
        }
        return this;
    }

    @Override
    public void close() {
    }
}
