/*
 * Supplier records service: returns the calling book's suppliers created within a date range by
 * handing table SupInfo to the shared query in TAppCusInfo.
 */
package site.obvoro.common.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.crm.services.TAppCusInfo;

/**
 * 供应商资料（表 SupInfo）
 */
@Component
public class TAppSupInfo implements IService {

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的供应商 */
    public DataSet Get_SupInfo(IHandle handle, DataRow headIn) {
        return TAppCusInfo.masters(handle, "SupInfo", headIn);
    }
}
