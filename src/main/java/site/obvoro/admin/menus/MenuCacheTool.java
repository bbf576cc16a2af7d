/*
 * Clears cached menu and permission entries in Redis at three scopes: the whole system, one
 * account set by code, or one user. clearSystem, clearBook and clearUser all call clear. clear
 * builds key patterns from two class names and the normal-menu buffer prefix, then hands each
 * pattern to delete, which scans matching keys in rounds of 100 and removes them through a
 * pipeline. clearUser also flushes the user list cache and walks the user's working set to drop
 * the permissions field from each token's user hash. Empty codes are ignored.
 */
package site.obvoro.admin.menus;

import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.VineBufferType;
import site.obvoro.common.ui.UserModuleMenus;

public class MenuCacheTool {

    public static void clearSystem() {
        // 清空所有menu缓存
        MenuList.create().flush();
        // 清空所有帐套权限缓存
        clear("*");
        // 清除所有用户模块菜单缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            // The prefix is the key part the memory buffer builds for UserModuleMenus objects; the
            // surrounding * wildcards let it match anywhere in a key.
            var prefix = MemoryBuffer.buildObjectKey(UserModuleMenus.class);
            redis.keys("*".concat(prefix).concat("*")).forEach(redis::del);
        }
    }

    public static void clearBook(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return;
        // The code is used as a key fragment. For example, "A01" produces patterns such as
        // *UserModuleMenus*A01*.
        clear(corpNo);
    }

    public static void clearUser(String userCode) {
        if (Utils.isEmpty(userCode))
            return;

        UserList.build().flush(userCode);
        clear(userCode);

        // 循环当前用户的权限工作集
        var listKey = MemoryBuffer.buildKey(SystemBuffer.Token.WorkingSet, userCode);
        var cursor = "0";
        ScanParams scanParams = new ScanParams().count(100);
        try (Jedis redis = JedisFactory.getJedis()) {
            // EXPIRE on a key that does not exist does nothing, so this never creates the set.
            redis.expire(listKey, RedisRecord.TIMEOUT);// 设置工作集生存期
            // 循环返回的结果集
            do {
                // SSCAN returns a cursor together with a batch of members. Iteration is complete
                // only when Redis returns cursor "0". The count of 100 is only a hint, so a batch
                // may be larger or empty.
                ScanResult<String> scanResult = redis.sscan(listKey, cursor, scanParams);
                cursor = scanResult.getCursor();
                // 清除权限的hash字段
                for (String token : scanResult.getResult()) {
                    var userKey = MemoryBuffer.buildKey(SystemBuffer.Token.UserInfoHash, token);
                    // Only the Permissions field is removed, so the rest of the hash stays in
                    // place and its lifetime is renewed on the next line.
                    redis.hdel(userKey, SystemBuffer.UserObject.Permissions.name());
                    redis.expire(userKey, RedisRecord.TIMEOUT);
                }
            } while (!"0".equals(cursor));
        }
    }

    private static void clear(String keyword) {

        List<String> list = new ArrayList<>();
        list.add(UserModuleMenus.class.getSimpleName());
        list.add(AdminServices.TAppUserAccesss.class.getSimpleName());

        list.forEach(clazz -> {
            // With keyword "*" from clearSystem, the pattern becomes *UserModuleMenus***, which
            // matches every key containing the class name. With user U1 it becomes
            // *UserModuleMenus*U1*.
            var pattern = "*" + clazz + "*" + keyword + "*";
            delete(pattern);
        });

        var prefix = MemoryBuffer.prefix(VineBufferType.User.NormalMenu);
        var pattern = "*" + prefix + "*" + keyword + "*";
        delete(pattern);
    }

    private static void delete(String pattern) {
        try (Jedis redis = JedisFactory.getJedis()) {
            // Deletes are queued on the pipeline, and sync sends each batch before the next SCAN.
            // MATCH filters each scanned slice on the server, so some rounds return no keys while
            // the cursor is still non-zero.
            Pipeline pipeline = redis.pipelined();
            ScanParams params = new ScanParams().count(100).match(pattern);
            String cursor = "0";
            do {
                ScanResult<String> result = redis.scan(cursor, params);
                result.getResult().forEach(pipeline::del);
                pipeline.sync();
                cursor = result.getCursor();
            } while (!"0".equals(cursor));
        }
    }
}
