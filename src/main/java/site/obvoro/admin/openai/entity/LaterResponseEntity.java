/*
 * Maps the MySQL table s_later_response, where each row records a user's question for a later
 * reply: question id, asker, AI code, and optionally the answer id, reply time and remark. Rows
 * are keyed by corp_no_ plus code_, with a unique index on that pair, while UID_ is a generated
 * primary key. Nullable columns come back as Optional from their getters. The insert and update
 * hooks stamp the corp and audit columns from the calling handle, so callers need not set them.
 */
package site.obvoro.admin.openai.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = {"corp_no_", "code_"})
@Table(name = LaterResponseEntity.TABLE, indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true), @Index(name = "uk_corp_code_", columnList = "`corp_no_`,`code_`")})
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "事后回复记录表")
public class LaterResponseEntity extends CustomEntity {
    public static final String TABLE = "s_later_response";
    // UID_ is generated on insert, so new entities leave it unset.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "事后回复代码", length = 20, nullable = false)
    private String code_;

    @Column(name = "用户实际问题", nullable = false)
    private String user_question_;

    @Column(name = "问题ID", length = 50, nullable = false)
    private String question_id_;

    @Column(name = "提问人用户代码", length = 10, nullable = false)
    private String asker_user_code_;

    @Column(name = "AI代码", length = 10, nullable = false)
    private String ai_code_;

    // answer_id_, response_time_ and remark_ are the only nullable data columns, so a row can be
    // stored before any answer exists.
    @Column(name = "答案ID", length = 50)
    private String answer_id_;

    @Column(name = "回复时间", columnDefinition = "datetime")
    private Datetime response_time_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked as the row version column, so the persistence layer maintains it and callers normally
    // do not set it.
    @Version
    @Column(name = "行版本号", length = 11, nullable = false)
    private Integer version_;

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

    public String getQuestion_id_() {
        return question_id_;
    }

    public void setQuestion_id_(String question_id_) {
        this.question_id_ = question_id_;
    }

    public String getAsker_user_code_() {
        return asker_user_code_;
    }

    public void setAsker_user_code_(String asker_user_code_) {
        this.asker_user_code_ = asker_user_code_;
    }

    public String getAi_code_() {
        return ai_code_;
    }

    public void setAi_code_(String ai_code_) {
        this.ai_code_ = ai_code_;
    }

    public String getUser_question_() {
        return user_question_;
    }

    public void setUser_question_(String user_question_) {
        this.user_question_ = user_question_;
    }

    // Returns Optional.empty() when no answer id is stored; the setter accepts null to clear it.
    public Optional<String> getAnswer_id_() {
        return Optional.ofNullable(answer_id_);
    }

    public void setAnswer_id_(String answer_id_) {
        this.answer_id_ = answer_id_;
    }

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    // Returns an empty Optional until a reply time has been recorded.
    public Optional<Datetime> getResponse_time_() {
        return Optional.ofNullable(response_time_);
    }

    public void setResponse_time_(Datetime response_time_) {
        this.response_time_ = response_time_;
    }

    public Optional<String> getRemark_() {
        return Optional.ofNullable(remark_);
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Overwrites corp_no_ with the handle's corp, so any corp set before insert is replaced;
    // creator and updater start as the same user, each with its own new Datetime.
    @Override
    public void onInsertPost(IHandle iHandle) {
        setCorp_no_(iHandle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(iHandle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(iHandle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle iHandle) {
        setUpdate_time_(new Datetime());
        setUpdate_user_(iHandle.getUserCode());
    }
}
