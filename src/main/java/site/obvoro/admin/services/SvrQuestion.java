/*
 * Creates and edits AI question entities. append fills a new QuestionEntity with corp, type, text
 * and creation and update stamps, then returns its UID_. modify loads the question by
 * question_id_, fails if it does not exist, and rewrites only the text and the update user and
 * time.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.openai.entity.QuestionEntity;
import site.obvoro.common.core.WorkingException;

/**
 * AI 问答的问题：增加与修改
 */
@Component
public class SvrQuestion implements IService {

    /** 增加问题 question_（类型 question_type_，公司别 corp_no_），返回其 UID_ */
    @DataValidate(value = "question_", name = "问题")
    @DataValidate(value = "corp_no_", name = "公司别")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The set is opened with the filter UID_=0 just to call insert on it. insert runs the
        // lambda to fill the new entity and returns it, and its UID_ is read below.
        QuestionEntity item = EntityMany.open(handle, QuestionEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setCorp_no_(headIn.getString("corp_no_"));
            row.setQuestion_type_(headIn.getInt("question_type_"));
            row.setQuestion_(headIn.getString("question_"));
            SvrTestProgramBase.stamp(handle, row::setCreate_user_, row::setCreate_time_);
            SvrTestProgramBase.stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
        });
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("UID_", item.getUID_());
        return dataOut.setOk();
    }

    /** 修改问题 question_id_ 的内容 question_ */
    @DataValidate(value = "question_id_", name = "问题ID")
    @DataValidate(value = "question_", name = "问题")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // The key is the question_id_ string; isEmptyThrow raises a WorkingException naming the id
        // when no row is loaded.
        EntityOne.open(handle, QuestionEntity.class, headIn.getString("question_id_"))
                .isEmptyThrow(() -> new WorkingException("问题不存在：" + headIn.getString("question_id_")))
                .update(row -> {
                    row.setQuestion_(headIn.getString("question_"));
                    // Only the updater fields change; the creator and create time set by append
                    // stay as they were.
                    row.setUpdate_user_(handle.getUserCode());
                    row.setUpdate_time_(new Datetime());
                });
        return true;
    }
}
