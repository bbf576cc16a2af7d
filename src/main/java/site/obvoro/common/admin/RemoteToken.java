/*
 * Builds a new session that copies the caller's user code and name but carries a different account
 * code, so services run as that user against the given account.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.WebSession;

/**
 * 以指定帐套调用服务的令牌：复制当前会话，帐套改为 corpNo
 */
public class RemoteToken implements IHandle {
    /**
     * The session starts fresh and only the three properties set in the constructor come from the
     * caller; any other property of the original session is not copied.
     */
    private final ISession session = new WebSession();

    public RemoteToken(IHandle handle, String corpNo) {
        ISession origin = handle.getSession();
        session.setProperty(ISession.USER_CODE, origin.getUserCode());
        session.setProperty(ISession.USER_NAME, origin.getUserName());
        session.setProperty(ISession.CORP_NO, corpNo);
    }

    @Override
    public ISession getSession() {
        return session;
    }
}
