/*
 * Gives message handlers an IHandle whose session is set through setSession (getSession returns
 * null until then); each subclass implements process for one UserMessageEntity record and a header
 * row.
 */
package site.obvoro.admin.message.mvclass;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

import site.obvoro.common.core.entity.UserMessageEntity;

abstract public class AbstractMVClass implements IHandle {

    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    abstract public void process(UserMessageEntity record, DataRow headIn);

}
