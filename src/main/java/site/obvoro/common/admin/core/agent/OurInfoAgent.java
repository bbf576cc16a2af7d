package site.obvoro.common.admin.core.agent;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

/**
 * 帐套资料的缓存代理：资料变更后由 flush 使之重新读取
 */
@Component
public class OurInfoAgent {

    /** 帐套资料（OurInfoList）每次均由数据库读取，未另存缓存，无须清除 */
    public void flush(IHandle handle) {
    }
}
