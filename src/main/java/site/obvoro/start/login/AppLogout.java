/*
 * Logs the current session out: the current-user row keyed by the session's token is disabled and
 * stamped with the logout time, and then the session's token is set to null.
 */
package site.obvoro.start.login;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.common.admin.entity.CurrentUserEntity;

/**
 * 退出登录：令牌失效，会话成为未登录
 */
public class AppLogout {
    private final IHandle handle;

    public AppLogout(IHandle handle) {
        this.handle = handle;
    }

    public void exec() {
        EntityOne.open(handle, CurrentUserEntity.class, handle.getSession().getToken()).update(item -> {
            item.setEnabled_(0);
            item.setLogoutTime_(new Datetime());
        });
        handle.getSession().loadToken(null);
    }
}
