/*
 * Maps table s_ai_answer: each row is one answer to a question, identified by question_id_. The
 * row is either a plain answer or a command answer, as told by the ordinal in answer_type_. For a
 * command answer, the simple class name in command_class_ is resolved through IAiCommand.get, and
 * answer_ becomes the param passed to its execute. Rows also carry a weight, a usage state and
 * creation and update audit fields. All columns but command_class_ and answer_ are declared
 * non-null.
 */
package site.obvoro.admin.openai.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * AI 问答的答案：answer_type_ 为 AnswerTypeEnum 的序号；指令答案由 command_class_ 所指的 IAiCommand 以参数 answer_ 回答
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = "s_ai_answer")
public class AnswerEntity extends CustomEntity {

    // answer_type_ stores the ordinal: 0 for 通用, 1 for 指令. Reordering or inserting constants would
    // change the meaning of rows already stored.
    public enum AnswerTypeEnum {
        通用,
        指令
    }

    // Generated surrogate key and the sole @EntityKey field, so single rows are located by UID_.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "问题ID", length = 11, nullable = false)
    private Integer question_id_;
    @Column(name = "答案类型", length = 11, nullable = false)
    private Integer answer_type_;
    // Simple class name of an IAiCommand bean, at most 50 characters. It may be null, as for a 通用
    // answer that names no command.
    @Column(name = "指令", length = 50)
    private String command_class_;
    // No length is given, unlike the other text columns. For a 指令 answer this is handed to
    // IAiCommand.execute as its param.
    @Column(name = "参数")
    private String answer_;
    // Non-null integer. The shown code does not read it, so its ranking rule lies with the
    // callers.
    @Column(name = "权重", length = 11, nullable = false)
    private Integer weight_;
    @Column(name = "使用状态", length = 11, nullable = false)
    private Integer used_;
    // Audit columns: user codes are limited to 20 characters and both timestamps are required.
    @Column(name = "创建人", length = 20, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false)
    private Datetime create_time_;
    @Column(name = "更新人", length = 20, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false)
    private Datetime update_time_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public Integer getQuestion_id_() {
        return question_id_;
    }

    public void setQuestion_id_(Integer question_id_) {
        this.question_id_ = question_id_;
    }

    public Integer getAnswer_type_() {
        return answer_type_;
    }

    public void setAnswer_type_(Integer answer_type_) {
        this.answer_type_ = answer_type_;
    }

    public String getCommand_class_() {
        return command_class_;
    }

    public void setCommand_class_(String command_class_) {
        this.command_class_ = command_class_;
    }

    public String getAnswer_() {
        return answer_;
    }

    public void setAnswer_(String answer_) {
        this.answer_ = answer_;
    }

    public Integer getWeight_() {
        return weight_;
    }

    public void setWeight_(Integer weight_) {
        this.weight_ = weight_;
    }

    public Integer getUsed_() {
        return used_;
    }

    public void setUsed_(Integer used_) {
        this.used_ = used_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
