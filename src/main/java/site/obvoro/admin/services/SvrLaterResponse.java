/*
 * Serves the later-response records: a list across all account sets, one record with the answers
 * of the question it points to, and sending a chosen answer to the asker. Each read path fills in
 * the account-set short name and the asker name through names(). laterAnswer updates the record
 * only after the reply message has been queued.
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
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageProcess;
import cn.cerc.mis.queue.AsyncService;

import java.util.Comparator;

import org.springframework.stereotype.Component;

import site.obvoro.admin.openai.command.IAiCommand;
import site.obvoro.admin.openai.entity.AnswerEntity;
import site.obvoro.admin.openai.entity.LaterResponseEntity;
import site.obvoro.admin.openai.entity.QuestionEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;

/**
 * 事后回复：列出用户待回复的问题、读取一笔（带所指向问题的各答案），以选定的答案回复提问人
 */
@Component
public class SvrLaterResponse implements IService {

    /** 各帐套的事后回复记录，新的在前，带帐套与提问人名称 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The empty where lambda adds no condition, so records from every account set are loaded.
        DataSet dataOut = EntityMany.open(handle, LaterResponseEntity.class, where -> {
        }).dataSet();
        for (DataRow row : dataOut)
            names(row);
        // Sorting is done in memory by UID_, descending, so a larger UID_ means a newer record and
        // it is listed first.
        dataOut.records().sort(Comparator.comparing((DataRow row) -> row.getInt("UID_")).reversed());
        // The loop above moved the cursor to the end, so it is reset for the caller.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 事后回复 code_ 在表头（带所指向的问题 question_），所指向问题的各答案在表身 */
    @DataValidate(value = "code_", name = "事后回复代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        DataSet found = EntityMany.open(handle, LaterResponseEntity.class,
                where -> where.eq("code_", headIn.getString("code_"))).dataSet();
        // An unknown code returns an empty successful DataSet rather than an error.
        if (found.eof())
            return dataOut.setOk();
        DataRow head = dataOut.head().copyValues(found.current());
        names(head);
        // When there is no question_id_, question_ is not set and the body stays empty.
        String questionId = head.getString("question_id_");
        if (!questionId.isEmpty()) {
            // If the question record is missing, question_ is set to an empty string, but its
            // answers are still loaded by question_id_.
            QuestionEntity question = EntityOne.open(handle, QuestionEntity.class, questionId).get();
            head.setValue("question_", question == null ? "" : question.getQuestion_());
            for (AnswerEntity answer : EntityMany.open(handle, AnswerEntity.class,
                    where -> where.eq("question_id_", questionId)).stream().toList())
                dataOut.append().current().copyValues(new DataRow().loadFromEntity(answer));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** 以答案 answer_id_ 回复事后回复 code_ 的提问人（帐套 to_corp_no_）：通用答案回复其参数，指令答案由其指令回答 */
    @DataValidate(value = "code_", name = "事后回复代码")
    @DataValidate(value = "answer_id_", name = "答案ID")
    @DataValidate(value = "to_corp_no_", name = "提问者账套")
    public boolean laterAnswer(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("code_");
        String toCorpNo = headIn.getString("to_corp_no_");
        // The record is looked up by the asker's account set together with the code, so the same
        // code under another account set is not found.
        EntityOne<LaterResponseEntity> record = EntityOne.open(handle, LaterResponseEntity.class, toCorpNo, code)
                .isEmptyThrow(() -> new WorkingException("事后回复记录不存在：" + code));
        LaterResponseEntity item = record.get();
        AnswerEntity answer = SvrAnswer.answer(handle, headIn.getString("answer_id_")).get();
        String text = answer.getAnswer_();
        // Command answers are passed the user's original question and the stored answer text. What
        // the command returns replaces the plain answer text.
        if (answer.getAnswer_type_() == AnswerEntity.AnswerTypeEnum.指令.ordinal()) {
            IAiCommand command = IAiCommand.get(answer.getCommand_class_());
            if (command == null)
                throw new WorkingException("指令不存在：" + answer.getCommand_class_());
            text = command.execute(handle, item.getUser_question_(), answer.getAnswer_());
        }
        String msgId = AsyncService.userMessage(handle).appendRecord(toCorpNo, item.getAsker_user_code_(),
                MessageLevel.General, "事后回复：" + item.getUser_question_(), text, MessageProcess.stop, null);
        // An empty message id stops the method before the record update, so the record keeps no
        // answer id or response time.
        if (msgId.isEmpty())
            throw new WorkingException("回复消息发送失败");
        // The answer's UID_ is stored as text, together with the current time as the response
        // time.
        record.update(row -> {
            row.setAnswer_id_(String.valueOf(answer.getUID_()));
            row.setResponse_time_(new Datetime());
        });
        return true;
    }

    /**
     * Adds the display names corp_name_ and asker_name_ from the cached account-set and user
     * lists. search and download both call it.
     */
    private static void names(DataRow row) {
        row.setValue("corp_name_", OurInfoList.getShortName(row.getString("corp_no_")));
        row.setValue("asker_name_", UserList.getName(row.getString("asker_user_code_")));
    }
}
