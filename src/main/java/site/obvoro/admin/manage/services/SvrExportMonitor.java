/*
 * Lists export tasks by handing the Export message level to SvrQuartzMonitor.tasks.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.message.MessageLevel;

import org.springframework.stereotype.Component;

/**
 * 导出队列（ExportExcelQueue）的任务：即其写入的 Export 级消息
 */
@Component
public class SvrExportMonitor implements IService {

    /** 最近3天的导出任务，新的在前 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The empty consumer adds no condition beyond those tasks applies itself.
        return SvrQuartzMonitor.tasks(handle, MessageLevel.Export, where -> {
        });
    }
}
