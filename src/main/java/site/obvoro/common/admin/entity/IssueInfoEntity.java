package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 任务：表 s_issue_apply_total 中 task_ 为真的工单（任务单）
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "apply_no_" }, corpNo = true)
@Table(name = "s_issue_apply_total")
public class IssueInfoEntity extends CustomEntity {

    /** 任务等级 */
    public enum TaskLevel {
        A, B, C
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10)
    private String CorpNo_;
    @Column(name = "工单号", length = 20)
    private String apply_no_;
    @Column(name = "标题", length = 200)
    private String title_;
    @Column(name = "提报人", length = 30)
    private String apply_user_;
    @Column(name = "责任人", length = 20)
    private String duty_user_;
    @Column(name = "备注", length = 255)
    private String remark_;

    public String getApply_no_() {
        return apply_no_;
    }

    public String getTitle_() {
        return title_;
    }

    public String getApply_user_() {
        return apply_user_;
    }

    public String getDuty_user_() {
        return duty_user_;
    }

    public String getRemark_() {
        return remark_;
    }
}
