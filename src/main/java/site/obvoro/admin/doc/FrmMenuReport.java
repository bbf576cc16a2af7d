/*
 * Reads the raw request body as UTF-8 text and, when it is not blank, pushes it onto a Redis list
 * under the global QCMenuReport key, where a worker process can pick it up. The reply is the same
 * "ok" JSON whether or not anything was queued.
 */
package site.obvoro.admin.doc;

import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * 目的：接收来自其它系统的记录信息，并放入到redis工作队列中
 */
@Permission("guest")
@Component("qc-report")
@Scope("prototype")
public class FrmMenuReport extends AbstractForm {

    public IPage execute() throws Exception {


        // Lines are joined with no separator, so a body of "a\nb" is stored as "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(this.getRequest().getInputStream(), StandardCharsets.UTF_8));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        // A blank body is answered with "ok" without touching Redis.
        if (Utils.isBlank(sb.toString())) {
            return new JsonPage(this).setResultMessage(true, "ok");
        }

        // 保存到redis缓存中，等待工作程序接收
        String key = MemoryBuffer.buildKey(SystemBuffer.Global.QCMenuReport);

        // lpush adds the body at the head of the list, and try-with-resources closes the
        // connection afterwards.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.lpush(key, sb.toString());
        }

        return new JsonPage(this).setResultMessage(true, "ok");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
