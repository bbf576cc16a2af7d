package site.obvoro.common.message.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.message.MessageProcess;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserMessageEntity;

/**
 * 用户消息的存取（UserMessage 经此写入与读取）
 */
@Component
public class SvrMessages implements IService {

    /** 等待执行的消息编号 UID_，先到先执行 */
    public DataSet getWaitList(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        EntityMany.open(handle, UserMessageEntity.class, where -> where.eq("Process_", MessageProcess.wait.ordinal()))
                .stream().forEach(item -> dataOut.append().setValue("UID_", item.getUID_()));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 写入一则消息：corpNo、userCode 为接收人，level、process 为序号；返回其 UID_ */
    public DataSet appendRecord(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("接收人不允许为空", !headIn.hasValue("corpNo") || !headIn.hasValue("userCode"));
        UserMessageEntity item = EntityMany.open(handle, UserMessageEntity.class, where -> where.eq("UID_", 0))
                .insert(row -> {
                    row.setCorpNo_(headIn.getString("corpNo"));
                    row.setUserCode_(headIn.getString("userCode"));
                    row.setLevel_(headIn.getInt("level"));
                    row.setSubject_(headIn.getString("subject"));
                    row.setContent_(headIn.getString("content"));
                    row.setProcess_(headIn.getInt("process"));
                    row.setStatus_(0);
                    row.setFinal_(false);
                    row.setUIClass_(headIn.getString("UIClass"));
                    row.setAppUser_(handle.getUserCode());
                    row.setAppDate_(new Datetime());
                });
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("UID_", item.getUID_());
        return dataOut.setOk();
    }

    /** 读取消息 UID_ */
    public DataSet readAsyncService(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityOne<UserMessageEntity> one = EntityOne.open(handle, UserMessageEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new DataValidateException("消息不存在：" + headIn.getString("UID_")));
        return one.dataSet().setOk();
    }

    /** 更新消息 msgId 的内容 content 与执行状态 process（序号） */
    public DataSet updateAsyncService(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityOne.open(handle, UserMessageEntity.class, headIn.getString("msgId"))
                .isEmptyThrow(() -> new DataValidateException("消息不存在：" + headIn.getString("msgId")))
                .update(row -> {
                    row.setContent_(headIn.getString("content"));
                    row.setProcess_(headIn.getInt("process"));
                });
        return new DataSet().setOk();
    }
}
