/*
 * Part records service: returns the calling book's parts created within a date range by handing
 * table PartInfo to the shared query in TAppCusInfo.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.crm.services.TAppCusInfo;

/**
 * 商品资料（表 PartInfo）
 */
@Component
public class TAppPartStock implements IService {

    /** 本帐套在 TBDate_From 至 TBDate_To（含当天）间建档的商品 */
    public DataSet Get_PartInfo(IHandle handle, DataRow headIn) {
        return TAppCusInfo.masters(handle, "PartInfo", headIn);
    }
}
