/*
 * Lists the documents the current user must sign off in the current book, read as WorkFlowEntity
 * rows; a Status_ in headIn narrows them to that one sign-off status.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.trade.entity.WorkFlowEntity;

/**
 * 我的签核单据
 */
@Component
public class SvrMyWorkFlow implements IService {

    /**
     * 当前用户在本帐套须签核的单据（TB_、TBNo_、Status_、AppDate_ 等）；有 Status_ 时只取该签核状态的
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Book and user come from the handle, not from headIn.
        DataSet dataOut = EntityMany.open(handle, WorkFlowEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode());
            // Without Status_, every status is returned.
            if (headIn.hasValue("Status_"))
                where.eq("Status_", headIn.getInt("Status_"));
        }).dataSet();
        return dataOut.setOk();
    }
}
