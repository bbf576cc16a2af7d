// Replacement of the cn.cerc web framework's interface of the same name: a cache kept for the
// signed-in user, flushed when the session changes to another account.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

public interface ICookieCache {

    void flush(IHandle handle);
}
