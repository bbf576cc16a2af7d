// Replacement of the cn.cerc web framework's class of the same name: the base of the entities
// (a table row mapped by @Table/@Column fields).
package cn.cerc.mis.ado;

import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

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
