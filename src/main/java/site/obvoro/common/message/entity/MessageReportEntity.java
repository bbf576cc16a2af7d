/*
 * Maps s_message_report, one row per report a user files against a message, keyed by report_no_
 * and carrying a generated UID. Only the judging fields have setters, and SvrManageReport.judge
 * uses all four of them to record the status, opinion, judge and time for every report on a
 * message.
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
 * 消息举报：用户 user_code_ 举报消息 msg_id_，status_ 0 未处理、1 已处理，detail_ 为处理意见
 */
@Component
@Entity
@EntityKey(fields = { "report_no_" })
@Table(name = "s_message_report")
public class MessageReportEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer uid_;
    @Column(name = "举报编号", length = 20, nullable = false)
    private String report_no_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "举报人", length = 20, nullable = false)
    private String user_code_;
    // Holds the message's UID_ as an integer, the value judge and the report searches compare with
    // msgId or msg_id_.
    @Column(name = "消息编号", length = 11, nullable = false)
    private Integer msg_id_;
    @Column(name = "举报理由", length = 200)
    private String desc_;
    // 0 means pending and 1 handled; judge only writes 1.
    @Column(name = "处理状态", length = 11, nullable = false)
    private Integer status_;
    @Column(name = "处理意见", length = 200)
    private String detail_;
    @Column(name = "处理人", length = 20)
    private String judge_user_;
    // Nullable; judge fills it with the current time.
    @Column(name = "处理时间", columnDefinition = "datetime")
    private Datetime judge_time_;
    // The report searches sort on this column, newest first.
    @Column(name = "举报时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public void setDetail_(String detail_) {
        this.detail_ = detail_;
    }

    public void setJudge_user_(String judge_user_) {
        this.judge_user_ = judge_user_;
    }

    public void setJudge_time_(Datetime judge_time_) {
        this.judge_time_ = judge_time_;
    }
}
