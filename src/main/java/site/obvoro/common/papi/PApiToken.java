/*
 * Keeps the session taken from another handle at construction, so the token serves as an IHandle
 * for that same session.
 */
package site.obvoro.common.papi;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * 调用公共接口服务的令牌：沿用当前用户的会话
 */
public class PApiToken implements IHandle {
    private final ISession session;

    public PApiToken(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }
}
