/*
 * Receipt and payment documents; Get_ABInfo reads advance-receipt documents (AB) from TranA2H
 * through the shared TAppTranB2H.documents query.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 收付款单（单头表 TranA2H）
 */
@Component
public class TAppTranA2H implements IService {

    /** 预收款单（AB）的备份读取，见 TAppTranB2H.documents */
    public DataSet Get_ABInfo(IHandle handle, DataRow headIn) {
        return TAppTranB2H.documents(handle, "TranA2H", "AB", headIn);
    }
}
