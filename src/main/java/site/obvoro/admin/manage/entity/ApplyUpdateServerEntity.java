/*
 * Maps the s_apply_update_server table, where each row is one company's request to update the
 * server. A request is identified by its company code plus update number, which the unique index
 * UK_corp_update also enforces. The row also carries a status, flags for which parts to update, a
 * failure count and an error message. The insert and update hooks fill the company and audit
 * columns from the handle. The fields marked @History are logged through the SystemHistoryLog that
 * getHistoryLogger supplies.
 */
package site.obvoro.admin.manage.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.mis.other.HistoryType;
import site.obvoro.mis.other.SystemHistoryLog;

/**
 * The entity key fields corp_no_ and update_no_ are the same pair as the unique index
 * UK_corp_update.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "update_no_"}, corpNo = true)
@Table(name = ApplyUpdateServerEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IDX_corp_time_status", columnList = "corp_no_, create_time_, status_"),
        @Index(name = "UK_corp_update", columnList = "corp_no_, update_no_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("更新申请表")
public class ApplyUpdateServerEntity extends CustomEntity {
    public static final String TABLE = "s_apply_update_server";

    // This is a generated surrogate key backing the PRIMARY index; records are identified by the
    // entity key instead.
    @Column(name = "主键UID", length = 11, nullable = false)
    @Id
    @GeneratedValue
    private Integer UID_;
    // onInsertPost always overwrites this with the handle's company code, so any value set earlier
    // is replaced.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;
    // Unique within a company and part of the entity key.
    @Column(name = "更新号", length = 20, nullable = false)
    @History(master = true)
    private String update_no_;
    // Nullable; it has the same name and length as the key column of SqlScriptEntity.
    @Column(name = "sql编号", length = 20, nullable = true)
    private String sql_no_;
    // Takes one of the UpdateServerStatusEnum values; changes to it are recorded in history.
    @Column(name = "状态", length = 11, nullable = false)
    @History
    private UpdateServerStatusEnum status_;
    @Column(name = "申请标题", length = 100, nullable = false)
    private String title_;
    // csp_, app_, job_, oss_ and war_ are nullable Booleans, so callers must allow for null as
    // well as true and false.
    @Column(name = "csp", length = 1, nullable = true)
    @History
    private Boolean csp_;
    @Column(name = "app", length = 1, nullable = true)
    @History
    private Boolean app_;
    @Column(name = "job", length = 1, nullable = true)
    @History
    private Boolean job_;
    @Column(name = "oss", length = 1, nullable = true)
    @History
    private Boolean oss_;
    // The column label reads "force packaging".
    @Column(name = "强制打包", length = 1, nullable = true)
    @History
    private Boolean war_;
    // Nullable, and nothing in this class sets or increments it.
    @Column(name = "失败次数", length = 11, nullable = true)
    private Integer fail_count_;
    // Not touched by the hooks; only callers set it.
    @Column(name = "操作时间", nullable = true, columnDefinition = "datetime")
    private Datetime opera_time_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // No length is given, unlike remark_.
    @Column(name = "报错信息")
    private String message_;

    // create_user_ and create_time_ are set only by onInsertPost.
    @Column(name = "申请人员", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "申请时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // Calls the parent hook first, then stamps the company, creator and updater from the handle.
    // The create and update times come from two separate new Datetime() calls.
    @Override
    public void onInsertPost(IHandle ih) {
        super.onInsertPost(ih);
        this.setCorp_no_(ih.getCorpNo());
        this.setCreate_user_(ih.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(ih.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Refreshes only the updater and update time; the company and creation fields keep the values
    // set at insert.
    @Override
    public void onUpdatePost(IHandle ih) {
        super.onUpdatePost(ih);
        this.setUpdate_user_(ih.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Returns a new SystemHistoryLog of type 任务管理 (task management) on every call.
    public HistoryLoggerImpl getHistoryLogger() {
        return new SystemHistoryLog(HistoryType.任务管理);
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }


    public String getUpdate_no_() {
        return update_no_;
    }

    public void setUpdate_no_(String update_no_) {
        this.update_no_ = update_no_;
    }

    public String getSql_no_() {
        return sql_no_;
    }

    public void setSql_no_(String sql_no_) {
        this.sql_no_ = sql_no_;
    }

    public UpdateServerStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(UpdateServerStatusEnum status_) {
        this.status_ = status_;
    }

    public String getTitle_() {
        return title_;
    }

    public void setTitle_(String title_) {
        this.title_ = title_;
    }

    public Boolean getApp_() {
        return app_;
    }

    public void setApp_(Boolean app_) {
        this.app_ = app_;
    }

    public Boolean getJob_() {
        return job_;
    }

    public void setJob_(Boolean job_) {
        this.job_ = job_;
    }

    public Boolean getOss_() {
        return oss_;
    }

    public void setOss_(Boolean oss_) {
        this.oss_ = oss_;
    }

    public Boolean getWar_() {
        return war_;
    }

    public void setWar_(Boolean war_) {
        this.war_ = war_;
    }

    public Integer getFail_count_() {
        return fail_count_;
    }

    public void setFail_count_(Integer fail_count_) {
        this.fail_count_ = fail_count_;
    }

    public Datetime getOpera_time_() {
        return opera_time_;
    }

    public void setOpera_time_(Datetime opera_time_) {
        this.opera_time_ = opera_time_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getMessage_() {
        return message_;
    }

    public void setMessage_(String message_) {
        this.message_ = message_;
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

    public Boolean getCsp_() {
        return csp_;
    }

    public void setCsp_(Boolean csp_) {
        this.csp_ = csp_;
    }

    // The constants run from pending review, reviewed and rechecked, through queued and update
    // started, to update succeeded or update failed.
    public enum UpdateServerStatusEnum {
        待审核,
        已审核,
        已复核,
        排队中,
        开始更新,
        更新成功,
        更新失败;
    }

}
