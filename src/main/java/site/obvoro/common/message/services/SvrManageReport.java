/*
 * Handles the judging side of message reports. getReportMessages and getDetailMessage delegate to
 * the package-level search and detail helpers, which SvrMessageReport also calls with the caller's
 * user code and an ownership check; judge updates every report on one message in a single pass.
 */
package site.obvoro.common.message.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.UserMessageEntity;
import site.obvoro.common.message.entity.MessageReportEntity;

/**
 * 消息举报的审核：查询所有举报、查看被举报的消息、填写处理意见
 */
@Component
public class SvrManageReport implements IService {

    /** 举报记录，可按 SearchText_（举报编号或理由）、msg_id_、status_ 查询，新的在前 */
    public DataSet getReportMessages(IHandle handle, DataRow headIn) {
        // A null user code leaves search unrestricted by reporter.
        return search(handle, headIn, null);
    }

    /** 被举报的消息 msgId：sender、reciever、AppDate_、Subject_ */
    public DataSet getDetailMessage(IHandle handle, DataRow headIn) throws DataValidateException {
        return detail(handle, headIn.getString("msgId"));
    }

    /** 处理消息 msgId 的所有举报，写入处理意见 detail_ */
    public DataSet judge(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityMany<MessageReportEntity> many = EntityMany.open(handle, MessageReportEntity.class,
                where -> where.eq("msg_id_", headIn.getInt("msgId")));
        // Fails when no report names the message, so judge never touches an unreported message.
        DataValidateException.stopRun("该消息没有举报记录", many.isEmpty());
        // Every report on the message gets the same status 1, opinion, judge and time, so a second
        // call overwrites the first decision.
        many.updateAll(item -> {
            item.setStatus_(1);
            item.setDetail_(headIn.getString("detail_"));
            item.setJudge_user_(handle.getUserCode());
            item.setJudge_time_(new Datetime());
        });
        return new DataSet().setOk();
    }

    /**
     * Adds a filter only for each field present in headIn; SearchText_ becomes an AND group of two
     * like conditions, report number or reason.
     */
    static DataSet search(IHandle handle, DataRow headIn, String userCode) {
        DataSet dataOut = EntityMany.open(handle, MessageReportEntity.class, where -> {
            if (userCode != null)
                where.eq("user_code_", userCode);
            if (headIn.hasValue("msg_id_"))
                where.eq("msg_id_", headIn.getInt("msg_id_"));
            if (headIn.hasValue("report_no_"))
                where.eq("report_no_", headIn.getString("report_no_"));
            if (headIn.hasValue("status_"))
                where.eq("status_", headIn.getInt("status_"));
            if (headIn.hasValue("SearchText_"))
                where.AND().like("report_no_", headIn.getString("SearchText_")).or().like("desc_",
                        headIn.getString("SearchText_"));
        }).dataSet();
        // Sorts in memory on create_time_ compared as strings, descending, then rewinds to the
        // first row for the caller.
        dataOut.records().sort((a, b) -> b.getString("create_time_").compareTo(a.getString("create_time_")));
        dataOut.first();
        return dataOut.setOk();
    }

    static DataSet detail(IHandle handle, String msgId) throws DataValidateException {
        // msgId is the message key as a string; an unknown key raises DataValidateException rather
        // than returning an empty set.
        UserMessageEntity item = EntityOne.open(handle, UserMessageEntity.class, msgId)
                .orElseThrow(() -> new DataValidateException("消息不存在：" + msgId));
        DataSet dataOut = new DataSet();
        // One row, with display names from UserList for the sender (AppUser_) and the receiver
        // (UserCode_).
        dataOut.append().setValue("sender", UserList.getName(item.getAppUser_()))
                .setValue("reciever", UserList.getName(item.getUserCode_()))
                .setValue("AppDate_", item.getAppDate_()).setValue("Subject_", item.getSubject_());
        return dataOut.setOk();
    }
}
