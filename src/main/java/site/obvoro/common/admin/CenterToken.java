/*
 * Lets center-service calls run with the caller's own session, so they keep the same user and
 * account.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * 调用中心服务的令牌：沿用当前用户的会话
 */
public class CenterToken implements IHandle {
    private final ISession session;

    public CenterToken(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }
}
