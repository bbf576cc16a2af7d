/*
 * Gives reporters their own reports by reusing SvrManageReport's helpers: listing passes the
 * caller's user code to search, and the detail view first checks that the caller reported that
 * message.
 */
package site.obvoro.common.message.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.message.entity.MessageReportEntity;

/**
 * 当前用户自己的消息举报记录
 */
@Component
public class SvrMessageReport implements IService {

    /** 当前用户的举报记录，可按 report_no_、status_ 查询，新的在前 */
    public DataSet getReportMessages(IHandle handle, DataRow headIn) {
        return SvrManageReport.search(handle, headIn, handle.getUserCode());
    }

    /** 当前用户举报过的消息 msgId：sender、reciever、AppDate_、Subject_ */
    public DataSet getDetailReport(IHandle handle, DataRow headIn) throws DataValidateException {
        String msgId = headIn.getString("msgId");
        // Matches both caller and message id, so a message the caller never reported is refused
        // before it is loaded.
        DataValidateException.stopRun("您没有举报过此消息", EntityMany.open(handle, MessageReportEntity.class,
                where -> where.eq("user_code_", handle.getUserCode()).eq("msg_id_", headIn.getInt("msgId"))).isEmpty());
        return SvrManageReport.detail(handle, msgId);
    }
}
