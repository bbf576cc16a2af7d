/*
 * Defines the contract every AI answer command implements, plus two static lookups over the Spring
 * beans that implement it. getCommandMap lists each bean's simple class name with a display label.
 * get finds a bean by that same simple name, which is the value an answer's command_class_ is
 * resolved with.
 */
package site.obvoro.admin.openai.command;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;

/**
 * AI 问答的指令：指令答案（AnswerEntity 的 command_class_）由同名的指令以答案的参数回答用户的问题
 */
public interface IAiCommand {

    /** 以参数 param 回答用户的问题 question，返回回复的内容 */
    String execute(IHandle handle, String question, String param);

    /** 程序中的各指令：类名与其 @Description 的说明 */
    static Map<String, String> getCommandMap() {
        // LinkedHashMap keeps the order in which the context returns the beans.
        Map<String, String> result = new LinkedHashMap<>();
        for (IAiCommand command : Application.getContext().getBeansOfType(IAiCommand.class).values()) {
            Description description = command.getClass().getAnnotation(Description.class);
            String name = command.getClass().getSimpleName();
            // A bean without @Description uses its own class name as the label, e.g. AiChatCommand
            // maps to AI回答, but an unannotated Foo maps to Foo.
            result.put(name, description != null ? description.value() : name);
        }
        return result;
    }

    /** 类名为 name 的指令，无则为 null */
    static IAiCommand get(String name) {
        // Scans every command bean on each call. The first bean whose simple name matches exactly
        // (case-sensitive) wins.
        for (IAiCommand command : Application.getContext().getBeansOfType(IAiCommand.class).values())
            if (command.getClass().getSimpleName().equals(name))
                return command;
        return null;
    }
}
