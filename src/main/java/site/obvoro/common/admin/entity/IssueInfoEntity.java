/*
 * Maps the same table and key as the issue entity, inheriting all its columns and adding only the
 * remark.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 任务：表 s_issue_apply_total 中 task_ 为真的工单（任务单），栏位同工单（IssueApplyTotalEntity），另带备注
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "apply_no_" }, corpNo = true)
@Table(name = "s_issue_apply_total")
public class IssueInfoEntity extends IssueApplyTotalEntity {

    /** 任务等级 */
    public enum TaskLevel {
        A, B, C
    }

    // Up to 255 characters and may be null; it is read through getRemark_.
    @Column(name = "备注", length = 255)
    private String remark_;

    public String getRemark_() {
        return remark_;
    }
}
