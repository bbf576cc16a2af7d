/*
 * Maps s_issue_apply_total rows keyed by account and issue number, and exposes them through
 * getters only. It also holds the status and task-level enums that other code stores by ordinal or
 * by name.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 工单（表 s_issue_apply_total，列见 schema.sql）
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "apply_no_" }, corpNo = true)
@Table(name = "s_issue_apply_total")
public class IssueApplyTotalEntity extends CustomEntity {
    /** 工单的处理状态，其序号存于 status_；项目按序号启用各状态（s_issue_project.status_N_） */
    public enum ApplyStatusEnum {
        /**
         * Ordinals 0 to 7 are stored in status_ and line up with a project's status_0_ to
         * status_7_ flags. Inserting or reordering a constant would shift the meaning of stored
         * rows.
         */
        待处理, 已审核, 已复核, 已处理, 已测试, 已上线, 已关闭, 已挂起
    }

    /** 任务等级 */
    public enum ApplyTaskLevel {
        A, B, C;

        /** 等级代码与名称 */
        public static Map<String, String> getMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (ApplyTaskLevel item : values())
                map.put(item.name(), item.name() + "级");
            return map;
        }
    }

    // This class has no setters; values reach its fields only from outside its own code.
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
    @Column(name = "提报企业", length = 50)
    private String apply_dept_;
    @Column(name = "责任人", length = 20)
    private String duty_user_;
    // Planned completion time; null when no date was set.
    @Column(name = "预计完成时间")
    private Datetime schedule_time_;
    @Column(name = "建档时间")
    private Datetime create_time_;

    public String getApply_no_() {
        return apply_no_;
    }

    public String getTitle_() {
        return title_;
    }

    public String getApply_user_() {
        return apply_user_;
    }

    public String getApply_dept_() {
        return apply_dept_;
    }

    public String getDuty_user_() {
        return duty_user_;
    }

    public Datetime getSchedule_time_() {
        return schedule_time_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }
}
