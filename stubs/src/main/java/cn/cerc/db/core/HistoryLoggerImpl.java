// Replacement of the cn.cerc web framework's interface of the same name: where an entity's changed @History fields are logged.
package cn.cerc.db.core;

public interface HistoryLoggerImpl {

    /** 记下一笔修改，log 如 "s_table 主键值：字段 旧值 -> 新值" */
    void append(IHandle handle, String log);
}
