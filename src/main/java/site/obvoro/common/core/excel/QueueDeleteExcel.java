/*
 * Queues stored export files for deletion: append registers an object name, and when the queue
 * later runs that entry, execute deletes the object from MongoOSS and returns true to report it
 * handled.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.springframework.stereotype.Component;

/**
 * 删除导出文件的队列：用户下载后登记，5分钟后（下载网址到期时）从文件存储删除
 */
@Component
public class QueueDeleteExcel extends AbstractObjectQueue<ExcelFielEntity> {

    @Override
    public Class<ExcelFielEntity> getClazz() {
        return ExcelFielEntity.class;
    }

    /** 登记删除文件 object */
    public void append(String object) {
        append(WebSession::new, new ExcelFielEntity(object, 0, null), 300);
    }

    @Override
    public boolean execute(IHandle handle, ExcelFielEntity data) {
        MongoOSS.delete(data.getObject());
        return true;
    }
}
