/*
 * Removes every Redis key that starts with the service cache prefix followed by a dot. It scans
 * 100 keys per round and deletes each batch through a pipeline until the cursor returns to "0".
 */
package site.obvoro.admin.menus;

import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public class ServiceCacheTool {

    public static void clear() {
        var prefix = MemoryBuffer.prefix(SystemBuffer.Service.Cache);
        // MATCH uses glob syntax, so "." is a literal dot and only "*" is a wildcard. For example,
        // prefix P gives P.*, which matches P.x but not P itself.
        String pattern = prefix + ".*";
        try (Redis redis = new Redis()) {
            Jedis client = redis.client();
            Pipeline pipeline = client.pipelined();
            ScanParams params = new ScanParams().count(100).match(pattern);
            String cursor = "0";
            do {
                ScanResult<String> result = client.scan(cursor, params);
                result.getResult().forEach(pipeline::del);
                pipeline.sync();
                cursor = result.getCursor();
            } while (!"0".equals(cursor));
        }
    }

}
