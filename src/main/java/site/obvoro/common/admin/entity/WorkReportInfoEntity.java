/*
 * Maps one daily work report to a row of s_work_report, keyed by account set and report code
 * Code_. A report names its author by account and display name, an optional department, the work
 * done (required), work left open and work needing coordination (both optional), a status, and two
 * timestamps. The status is held as a ReportStatusEnum ordinal, so moving from draft to published
 * means changing Status_ from 0 to 1. All access is through plain getters and setters.
 */
package site.obvoro.common.admin.entity;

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
 * 个人工作日报：Status_ 为 ReportStatusEnum 的序号（0 草稿、1 发布）
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "s_work_report")
public class WorkReportInfoEntity extends CustomEntity {

    // Constant order is part of the stored data: 草稿 is 0 and 发布 is 1 in Status_. New states must
    // therefore be added at the end.
    public enum ReportStatusEnum {
        草稿,
        发布
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    // Report code. It completes the key with CorpNo_, so it must be unique within an account set.
    @Column(name = "日报编号", length = 20, nullable = false)
    private String Code_;
    @Column(name = "发布人帐号", length = 20, nullable = false)
    private String UserCode_;
    // The author's name is copied into the report rather than looked up, so it holds the name
    // given at save time.
    @Column(name = "发布人", length = 50, nullable = false)
    private String UserName_;
    @Column(name = "部门", length = 50)
    private String DeptName_;
    // No length is given for the three work texts, unlike the other string columns.
    @Column(name = "今日完成工作", nullable = false)
    private String CompletedWork_;
    @Column(name = "未完成工作")
    private String UnfinishedWork_;
    @Column(name = "需协调工作")
    private String CoordinateWork_;
    @Column(name = "日报状态", length = 11, nullable = false)
    private Integer Status_;
    // Filing time and creation time are separate non-null stamps, so both need values even for a
    // draft.
    @Column(name = "发布时间", nullable = false)
    private Datetime FilingDate_;
    @Column(name = "建档时间", nullable = false)
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public String getUserName_() {
        return UserName_;
    }

    public void setUserName_(String UserName_) {
        this.UserName_ = UserName_;
    }

    public String getDeptName_() {
        return DeptName_;
    }

    public void setDeptName_(String DeptName_) {
        this.DeptName_ = DeptName_;
    }

    public String getCompletedWork_() {
        return CompletedWork_;
    }

    public void setCompletedWork_(String CompletedWork_) {
        this.CompletedWork_ = CompletedWork_;
    }

    public String getUnfinishedWork_() {
        return UnfinishedWork_;
    }

    public void setUnfinishedWork_(String UnfinishedWork_) {
        this.UnfinishedWork_ = UnfinishedWork_;
    }

    public String getCoordinateWork_() {
        return CoordinateWork_;
    }

    public void setCoordinateWork_(String CoordinateWork_) {
        this.CoordinateWork_ = CoordinateWork_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Datetime getFilingDate_() {
        return FilingDate_;
    }

    public void setFilingDate_(Datetime FilingDate_) {
        this.FilingDate_ = FilingDate_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }
}
