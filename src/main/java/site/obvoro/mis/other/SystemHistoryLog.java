/*
 * Adapts HistoryLoggerImpl to the operation log: every append writes at level Year1 with the type
 * given to the constructor.
 */
package site.obvoro.mis.other;

import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;

/**
 * 实体修改的系统日志：以其类型写入当前用户的操作日志（保存一年）
 */
public class SystemHistoryLog implements HistoryLoggerImpl {
    private final HistoryType type;

    public SystemHistoryLog(HistoryType type) {
        this.type = type;
    }

    @Override
    public void append(IHandle handle, String log) {
        HistoryLevel.Year1.append(handle, type, log);
    }
}
