/*
 * Follows one deferred AI question from start to finish. The question is added through the form,
 * and AiLaterCommand is run directly to create its later-response record. An answer is attached
 * and edited, and finally that answer is chosen as the reply, which stores its id on the record
 * and sends a user message. Each step reads the ids it needs from the tables that the previous
 * step wrote.
 */
package site.obvoro.admin.openai.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.admin.openai.command.AiLaterCommand;
import site.obvoro.start.WebTestBase;

class FrmLaterResponseManageTest extends WebTestBase {

    @Test
    void deferredQuestionIsAnsweredByTheAiCommand() throws Exception {
        signIn("admin", "admin123");
        // The nanoTime suffix keeps the question text unique, since its rows are found again by
        // that text.
        String question = "如何导出库存报表" + System.nanoTime();
        postForm("FrmLaterResponseManage.append", "opera", "append", "question_type_", "0", "question_", question,
                "corp_no_", "000000");
        String questionId = value("select UID_ from s_ai_question where question_=?", question);

        ISession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        // The command gets the question with a full-width question mark added, and that same text
        // must appear in the reply subject later.
        Application.getBean(AiLaterCommand.class).execute(() -> session, question + "？", questionId);
        String code = value("select code_ from s_later_response where question_id_=?", questionId);
        assertTrue(get("FrmLaterResponseManage").body().contains(question));

        // This answer is added with weight 1, and the modify below must raise the stored weight to
        // 2.
        postForm("FrmLaterResponseManage.appendAnswer?questionId=" + questionId, "opera", "append", "answer_type_", "1",
                "command_class_", "AiChatCommand", "weight_", "1");
        String answerId = value("select UID_ from s_ai_answer where question_id_=?", questionId);
        postForm("FrmLaterResponseManage.modifyAnswer?answerId=" + answerId, "opera", "modify", "answer_",
                "在报表菜单中导出", "weight_", "2", "used_", "1");
        assertEquals("2", value("select weight_ from s_ai_answer where UID_=?", answerId));
        String page = get("FrmLaterResponseManage.modify?code=" + code).body();
        // The modify page of the later-response record must offer the new answer as a choice.
        assertTrue(page.contains("value='" + answerId + "'"), page);

        // The checkBoxName field carries the id of the answer chosen as the reply.
        postForm("FrmLaterResponseManage.laterResponse?code=" + code + "&toCorpNo=000000", "checkBoxName", answerId);
        assertEquals(answerId, value("select answer_id_ from s_later_response where code_=?", code));
        // The reply is found by a subject made from a fixed prefix and the text given to the
        // command, and its content must hold both the question and the answer.
        String reply = value("select Content_ from s_usermessages where Subject_=?", "事后回复：" + question + "？");
        assertTrue(reply.contains(question) && reply.contains("在报表菜单中导出"), reply);
    }
}
