/*
 * Adds, reads and edits answers to AI questions through the AnswerEntity wrapper. append validates
 * the request with check before inserting, while download and modify both load the row through
 * answer, which throws WorkingException when the UID_ has no row; answer is package-visible, so
 * other services in this package can share the lookup.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.openai.command.IAiCommand;
import site.obvoro.admin.openai.entity.AnswerEntity;
import site.obvoro.common.core.WorkingException;

/**
 * AI 问答的答案：增加、读取与修改
 */
@Component
public class SvrAnswer implements IService {

    /** 为问题 question_id_ 增加答案；指令答案须是程序中的指令；返回其 UID_ */
    @DataValidate(value = "question_id_", name = "问题ID")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        check(headIn);
        // The UID_ = 0 filter only provides an EntityMany to insert into; the inserted entity is
        // returned with its UID_ set, and that value is read back below.
        AnswerEntity item = EntityMany.open(handle, AnswerEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setQuestion_id_(headIn.getInt("question_id_"));
            row.setAnswer_type_(headIn.getInt("answer_type_"));
            row.setCommand_class_(headIn.getString("command_class_"));
            row.setAnswer_(headIn.getString("answer_"));
            row.setWeight_(headIn.getInt("weight_"));
            // New answers always start as in use, whatever headIn carries; modify is the only
            // place used_ is changed.
            row.setUsed_(UsedEnum.使用中.ordinal());
            // Creator and updater fields are both stamped through the shared helper, so a new row
            // shows its creator as its last updater.
            SvrTestProgramBase.stamp(handle, row::setCreate_user_, row::setCreate_time_);
            SvrTestProgramBase.stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
        });
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("UID_", item.getUID_());
        return dataOut.setOk();
    }

    @DataValidate(value = "UID_", name = "答案ID")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // The UID_ is looked up as a string key, and the entity's data set holding that row is
        // returned.
        return answer(handle, headIn.getString("UID_")).dataSet().setOk();
    }

    /** 修改答案 UID_ 的参数 answer_、权重 weight_ 与使用状态 used_ */
    @DataValidate(value = "UID_", name = "答案ID")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Only answer_, weight_ and used_ can change; answer_type_ and command_class_ stay as
        // created, which is why check is not run again here.
        answer(handle, headIn.getString("UID_")).update(row -> {
            row.setAnswer_(headIn.getString("answer_"));
            row.setWeight_(headIn.getInt("weight_"));
            row.setUsed_(headIn.getInt("used_"));
            row.setUpdate_user_(handle.getUserCode());
            row.setUpdate_time_(new Datetime());
        });
        return true;
    }

    private static void check(DataRow headIn) throws WorkingException {
        // Only answers of the 指令 type are checked, and their command_class_ must resolve through
        // IAiCommand.get; other types pass with any command_class_.
        if (headIn.getInt("answer_type_") == AnswerEntity.AnswerTypeEnum.指令.ordinal()
                && IAiCommand.get(headIn.getString("command_class_")) == null)
            throw new WorkingException("指令不存在：" + headIn.getString("command_class_"));
    }

    static EntityOne<AnswerEntity> answer(IHandle handle, String uid) throws WorkingException {
        // isEmptyThrow makes every caller fail with 答案不存在 before any read or update when the UID_
        // has no row.
        return EntityOne.open(handle, AnswerEntity.class, uid)
                .isEmptyThrow(() -> new WorkingException("答案不存在：" + uid));
    }
}
