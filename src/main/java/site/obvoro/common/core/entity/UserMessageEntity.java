/*
 * Maps s_usermessages, where each row is one message to one user of one corp. A row holds level,
 * subject, body, processing state, read state, a closed flag, a display class, and the sender and
 * send time. Rows are keyed by the generated UID_. Level_ and Process_ hold ordinals, and this
 * class checks no ranges. CorpNo_, Level_, Process_, Status_, Final_ and UIClass_ have setters
 * only, while receiver, subject, content, sender and send time can also be read.
 */
package site.obvoro.common.core.entity;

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
 * 用户消息：发给帐套 CorpNo_ 的用户 UserCode_，由 AppUser_ 发出；Level_ 为 MessageLevel、Process_ 为 MessageProcess 的序号
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = "s_usermessages")
public class UserMessageEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "接收人", length = 20, nullable = false)
    private String UserCode_;
    @Column(name = "消息等级", length = 11, nullable = false)
    private Integer Level_;
    @Column(name = "主题", length = 200)
    private String Subject_;
    // Content_ uses a text column, so unlike Subject_, which is limited to 200 characters, it has
    // no length set here.
    @Column(name = "内容", columnDefinition = "text")
    private String Content_;
    @Column(name = "执行状态", length = 11, nullable = false)
    private Integer Process_;
    // Read state, per the column name: 0 unread, 1 read.
    @Column(name = "阅读状态(0-未读 1-已读)", length = 11, nullable = false)
    private Integer Status_;
    // Closing (Final_), reading (Status_) and processing (Process_) are kept in three separate
    // columns, so each one must be updated on its own.
    @Column(name = "已结案", nullable = false)
    private Boolean Final_;
    @Column(name = "显示类", length = 50)
    private String UIClass_;
    @Column(name = "发送人", length = 20)
    private String AppUser_;
    @Column(name = "发送时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String userCode_) {
        UserCode_ = userCode_;
    }

    public void setLevel_(Integer level_) {
        Level_ = level_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    public String getContent_() {
        return Content_;
    }

    public void setContent_(String content_) {
        Content_ = content_;
    }

    public void setProcess_(Integer process_) {
        Process_ = process_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public void setUIClass_(String uIClass_) {
        UIClass_ = uIClass_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
