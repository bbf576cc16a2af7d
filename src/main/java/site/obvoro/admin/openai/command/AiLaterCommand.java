/*
 * Defers an answer instead of producing one. It stores the question, the referenced question ID
 * and the asking user as a new later-response row under a generated code, then returns a fixed
 * acknowledgement to the user.
 */
package site.obvoro.admin.openai.command;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.openai.entity.LaterResponseEntity;

/**
 * 事后回复：暂不回答，将用户的问题登记为事后回复记录（参数为所指向的问题ID），由管理人员在 FrmLaterResponseManage 回复
 */
@Component
@Description("事后回复")
public class AiLaterCommand implements IAiCommand {

    @Override
    public String execute(IHandle handle, String question, String param) {
        // LR followed by yyMMddHHmmssSSS, which is 2 + 15 = 17 characters, with millisecond
        // precision.
        String code = "LR" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
        // The UID_ = 0 filter opens an empty set, so insert adds only the new row. A null param is
        // stored as an empty question ID.
        EntityMany.open(handle, LaterResponseEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setCode_(code);
            row.setUser_question_(question);
            row.setQuestion_id_(param == null ? "" : param);
            row.setAsker_user_code_(handle.getUserCode());
            row.setAi_code_("AI");
        });
        return "您的问题已记录，我们会尽快回复您。";
    }
}
