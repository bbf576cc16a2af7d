/*
 * Answers a question by taking a class name from the server setting ai.answer.server, which
 * defaults to outside.ai.AiAnswerServer. It then reflectively calls that class's answer(String,
 * String) with the question and the answer parameter.
 */
package site.obvoro.admin.openai.command;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * AI 回答：把用户的问题（与答案的参数作为提示）交给设定 ai.answer.server 所指的 AI 回答服务
 */
@Component
@Description("AI回答")
public class AiChatCommand implements IAiCommand {

    @Override
    public String execute(IHandle handle, String question, String param) {
        String server = ServerConfig.getInstance().getProperty("ai.answer.server", "outside.ai.AiAnswerServer");
        // Passing null to invoke means answer must be static. A missing class or method, or an
        // exception thrown inside answer, becomes an IllegalStateException naming the server.
        try {
            return (String) Class.forName(server).getMethod("answer", String.class, String.class).invoke(null, question,
                    param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("AI 回答服务不可用：" + server, e);
        }
    }
}
