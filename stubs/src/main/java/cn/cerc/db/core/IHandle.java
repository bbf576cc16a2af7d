// Replacement of the cn.cerc web framework's interface of the same name: the members this program calls.
package cn.cerc.db.core;

/** 运行环境句柄：持有当前会话 */
public interface IHandle {

    ISession getSession();

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
