/*
 * Reads and writes UserMessageEntity rows. appendRecord and sendTo both insert a message with
 * status 0, Final_ false, the caller as AppUser_ and the current time; appendRecord takes the
 * other fields from headIn, while sendTo resolves the recipient through UserList and lets an
 * AbstractMVClass bean fill the rest. getWaitList picks messages whose Process_ is wait, and
 * readAsyncService and updateAsyncService read or rewrite one message by its key.
 */
package site.obvoro.common.message.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;

import org.springframework.stereotype.Component;

import site.obvoro.admin.message.mvclass.AbstractMVClass;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.UserMessageEntity;

/**
 * 用户消息的存取（UserMessage 经此写入与读取）
 */
@Component
public class SvrMessages implements IService {

    /** 等待执行的消息编号 UID_，先到先执行 */
    public DataSet getWaitList(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Process_ holds the enum ordinal, hence the comparison with
        // MessageProcess.wait.ordinal(); only UID_ is returned, and readAsyncService loads a full
        // message.
        EntityMany.open(handle, UserMessageEntity.class, where -> where.eq("Process_", MessageProcess.wait.ordinal()))
                .stream().forEach(item -> dataOut.append().setValue("UID_", item.getUID_()));
        // Rewinds so the caller reads from the first row.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 写入一则消息：corpNo、userCode 为接收人，level、process 为序号；返回其 UID_ */
    public DataSet appendRecord(IHandle handle, DataRow headIn) throws DataValidateException {
        // Both parts of the recipient are required; either one missing stops the call before any
        // insert.
        DataValidateException.stopRun("接收人不允许为空", !headIn.hasValue("corpNo") || !headIn.hasValue("userCode"));
        // Opened on UID_ 0 as the target for insert, which returns the new entity whose UID_ is
        // read back below.
        UserMessageEntity item = EntityMany.open(handle, UserMessageEntity.class, where -> where.eq("UID_", 0))
                .insert(row -> {
                    row.setCorpNo_(headIn.getString("corpNo"));
                    row.setUserCode_(headIn.getString("userCode"));
                    // level and process arrive as ordinals, e.g. MessageLevel.General.ordinal(),
                    // and are stored as given.
                    row.setLevel_(headIn.getInt("level"));
                    row.setSubject_(headIn.getString("subject"));
                    row.setContent_(headIn.getString("content"));
                    row.setProcess_(headIn.getInt("process"));
                    row.setStatus_(0);
                    row.setFinal_(false);
                    row.setUIClass_(headIn.getString("UIClass"));
                    // The sender is always the calling user, never a headIn field.
                    row.setAppUser_(handle.getUserCode());
                    row.setAppDate_(new Datetime());
                });
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("UID_", item.getUID_());
        return dataOut.setOk();
    }

    /** 打开与用户 toUser 的会话：返回其 Code_、Name_、CorpNo_ */
    public DataSet connectTo(IHandle handle, DataRow headIn) throws DataValidateException {
        // toUser fails on an empty code or one UserList does not know.
        UserInfoEntity user = toUser(headIn.getString("toUser"));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Code_", user.getCode_()).setValue("Name_", user.getName_())
                .setValue("CorpNo_", user.getCorpNo_());
        return dataOut.setOk();
    }

    /** 发消息给用户 ToUser_：MVClass_ 为消息类（AbstractMVClass 的 bean），由它依 Content_ 设置摘要与内容；返回新消息 */
    public DataSet sendTo(IHandle handle, DataRow headIn) throws DataValidateException {
        UserInfoEntity user = toUser(headIn.getString("ToUser_"));
        String mvClass = headIn.getString("MVClass_");
        // The bean must exist and be an AbstractMVClass; checking both first turns a bad MVClass_
        // into a validation message rather than a bean lookup error.
        DataValidateException.stopRun("不支持的消息类型：" + mvClass, !Application.getContext().containsBean(mvClass)
                || !Application.getContext().isTypeMatch(mvClass, AbstractMVClass.class));
        AbstractMVClass sender = Application.getContext().getBean(mvClass, AbstractMVClass.class);
        sender.setSession(handle.getSession());
        EntityMany<UserMessageEntity> many = EntityMany.open(handle, UserMessageEntity.class, where -> where.eq("UID_", 0));
        UserMessageEntity item = many.insert(row -> {
            row.setCorpNo_(user.getCorpNo_());
            row.setUserCode_(user.getCode_());
            row.setLevel_(MessageLevel.General.ordinal());
            row.setProcess_(MessageProcess.stop.ordinal());
            row.setStatus_(0);
            row.setFinal_(false);
            row.setUIClass_(mvClass);
            row.setAppUser_(handle.getUserCode());
            row.setAppDate_(new Datetime());
            // Runs last inside the insert, after the defaults, so the message class fills the row
            // from headIn and can overwrite any field set above.
            sender.process(row, headIn);
        });
        // Reloads the saved row by its new UID_ so the reply holds every stored column.
        return EntityOne.open(handle, UserMessageEntity.class, String.valueOf(item.getUID_())).dataSet().setOk();
    }

    /**
     * Rejects null or empty codes before the UserList lookup.
     */
    private static UserInfoEntity toUser(String userCode) throws DataValidateException {
        DataValidateException.stopRun("接收人不允许为空", userCode == null || userCode.isEmpty());
        return UserList.build().get(userCode).orElseThrow(() -> new DataValidateException("用户不存在：" + userCode));
    }

    /** 读取消息 UID_ */
    public DataSet readAsyncService(IHandle handle, DataRow headIn) throws DataValidateException {
        // isEmptyThrow fails when no message has that key.
        EntityOne<UserMessageEntity> one = EntityOne.open(handle, UserMessageEntity.class, headIn.getString("UID_"))
                .isEmptyThrow(() -> new DataValidateException("消息不存在：" + headIn.getString("UID_")));
        return one.dataSet().setOk();
    }

    /** 更新消息 msgId 的内容 content 与执行状态 process（序号） */
    public DataSet updateAsyncService(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only content and process change; every other column keeps its value.
        EntityOne.open(handle, UserMessageEntity.class, headIn.getString("msgId"))
                .isEmptyThrow(() -> new DataValidateException("消息不存在：" + headIn.getString("msgId")))
                .update(row -> {
                    row.setContent_(headIn.getString("content"));
                    row.setProcess_(headIn.getInt("process"));
                });
        return new DataSet().setOk();
    }
}
