// Replacement of the cn.cerc web framework's class of the same name: the base of the entities
// (a table row mapped by @Table/@Column fields).
package cn.cerc.mis.ado;

import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {
    /** 读出或新增此实体的查询，供 post 写回 */
    transient EntityQuery<?> query;

    /** 将对此实体的修改写回数据库 */
    public void post() {
        if (query == null)
            throw new IllegalStateException(getClass().getSimpleName() + " was not read from the database");
        query.post(this);
    }

    /** 新增写入数据库之前调用 */
    public void onInsertPost(IHandle handle) {
    }

    /** 修改写入数据库之前调用 */
    public void onUpdatePost(IHandle handle) {
    }

    /** 记下 @History 字段修改的日志，为 null 时不记 */
    public HistoryLoggerImpl getHistoryLogger() {
        return null;
    }
}
