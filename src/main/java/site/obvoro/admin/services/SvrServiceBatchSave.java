/*
 * Upserts service descriptions and proc codes into ServiceEntity.TABLE and then clears the service
 * cache.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.ServiceCacheTool;
import site.obvoro.admin.menus.entity.ServiceEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 结转系统服务：各笔 service_、desc_、proc_code_ 写入表 s_service（已有则更新），再清除服务的缓存
 */
@Component
public class SvrServiceBatchSave implements IService {

    /**
     * Each row needs service_; desc_ and proc_code_ overwrite the stored values when the key
     * already exists.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // first() resets the cursor so that fetch walks the rows from the start.
        dataIn.first();
        while (dataIn.fetch()) {
            new ParamQuery("insert into " + ServiceEntity.TABLE + " (service_,desc_,proc_code_) values (?,?,?)"
                    + " on duplicate key update desc_=values(desc_),proc_code_=values(proc_code_)", dataIn.getString("service_"),
                    dataIn.getString("desc_"), dataIn.getString("proc_code_")).execute();
        }
        // The cache is cleared only after all rows are written, and it is cleared even when dataIn
        // is empty.
        ServiceCacheTool.clear();
        return new DataSet().setOk();
    }
}
