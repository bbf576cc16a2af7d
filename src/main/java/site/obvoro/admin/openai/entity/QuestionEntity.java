/*
 * Maps table s_ai_question: one row per question, belonging to the account set in corp_no_.
 * question_type_ holds the ordinal of QuestionTypeEnum, either 公开 or 私有. The question text is
 * capped at 500 characters. Every column is declared non-null, including the creation and update
 * audit fields, so a row needs all of them set before it is written. Rows are keyed by a generated
 * integer UID_, the same kind of value an answer's question_id_ holds.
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
 * AI 问答的问题：question_type_ 为 QuestionTypeEnum 的序号
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = "s_ai_question")
public class QuestionEntity extends CustomEntity {

    // Ordinal stored in question_type_: 0 for 公开, 1 for 私有. The constant order therefore fixes the
    // stored values.
    public enum QuestionTypeEnum {
        公开,
        私有
    }

    // Generated surrogate key and the only @EntityKey field.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    // Account-set code, at most 10 characters, telling which account set owns the question.
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "问题类型", length = 11, nullable = false)
    private Integer question_type_;
    // Question text, at most 500 characters and required.
    @Column(name = "问题", length = 500, nullable = false)
    private String question_;
    // Audit columns: user codes are at most 20 characters and both timestamps are required.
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

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public Integer getQuestion_type_() {
        return question_type_;
    }

    public void setQuestion_type_(Integer question_type_) {
        this.question_type_ = question_type_;
    }

    public String getQuestion_() {
        return question_;
    }

    public void setQuestion_(String question_) {
        this.question_ = question_;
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
