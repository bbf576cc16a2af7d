/*
 * Maps s_quick_reply, one canned reply per row keyed by its generated uid_; rows belong to a user
 * through corp_no_ and user_code_, and SvrQuickReply only lists and deletes rows matching the
 * caller on both.
 */
package site.obvoro.common.message.entity;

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
 * 快速回复：每位用户自己的常用回复语
 */
@Component
@Entity
@EntityKey(fields = { "uid_" })
@Table(name = "s_quick_reply")
public class QuickReplyEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer uid_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "用户帐号", length = 20, nullable = false)
    private String user_code_;
    // Required and up to 500 characters; setReplyContent trims its input and rejects it when
    // empty.
    @Column(name = "回复内容", length = 500, nullable = false)
    private String reply_content_;
    // setReplyContent sets this to the insertion time.
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public void setReply_content_(String reply_content_) {
        this.reply_content_ = reply_content_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }
}
