/*
 * Maps the sql_script table, where each row is one SQL script identified by sql_no_. A row records
 * whether the script's PR is merged, where it has been executed or whether it was voided, and who
 * registered, executed and last updated it. The insert and update hooks stamp only the create and
 * update times and the updater. create_user_, execute_user_, execute_time_ and version_ are never
 * set here, so callers must supply them; create_user_ and version_ are declared non-nullable.
 */
package site.obvoro.admin.manage.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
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

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = {"sql_no_"})
@Table(name = SqlScriptEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "ix_create_time_status", columnList = "create_time_, status_"),
        @Index(name = "UK_sql", columnList = "sql_no_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
public class SqlScriptEntity extends CustomEntity {
    public static final String TABLE = "sql_script";

    // This is a generated surrogate key for the PRIMARY index; records are identified by sql_no_
    // instead.
    @Column(name = "主键ID", length = 11, nullable = false)
    @Id
    @GeneratedValue
    private Integer UID_;
    @Column(name = "sql编号", length = 20)
    private String sql_no_;
    // Stored as a text column and must not be null.
    @Column(name = "sql脚本", nullable = false, columnDefinition = "text")
    private String script_;
    // The label lists 0 as unmerged and 1 as merged, the same order as the SqlScriptPrStatus
    // constants.
    @Column(name = "pr状态(0-未合并 1-已合并)", length = 11, nullable = false)
    private SqlScriptPrStatus pr_status_;
    @Column(name = "状态(0-待执行 1-已执行 2-已作废)", length = 11, nullable = false)
    private SqlScriptStatus status_;
    @Column(name = "备注", length = 100)
    private String remark_;

    // Not filled by onInsertPost, unlike update_user_, so it must be set before insert.
    @Column(name = "登记人", length = 10, nullable = false)
    private String create_user_;
    // execute_user_ and execute_time_ are nullable and left empty until a caller records an
    // execution.
    @Column(name = "执行人", length = 10)
    private String execute_user_;
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "登记时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "执行时间", columnDefinition = "datetime")
    private Datetime execute_time_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    // Non-nullable, and nothing in this class sets or increments it.
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Calls the parent hook first, then sets the create and update times with two separate new
    // Datetime() calls and takes the updater from the handle.
    @Override
    public void onInsertPost(IHandle ih) {
        super.onInsertPost(ih);
        this.setCreate_time_(new Datetime());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(ih.getUserCode());
    }

    // Refreshes only update_time_ and update_user_; the creation and execution fields are left
    // alone.
    @Override
    public void onUpdatePost(IHandle ih) {
        super.onUpdatePost(ih);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(ih.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getSql_no_() {
        return sql_no_;
    }

    public void setSql_no_(String sql_no_) {
        this.sql_no_ = sql_no_;
    }

    public String getScript_() {
        return script_;
    }

    public void setScript_(String script_) {
        this.script_ = script_;
    }

    public SqlScriptPrStatus getPr_status_() {
        return pr_status_;
    }

    public void setPr_status_(SqlScriptPrStatus pr_status_) {
        this.pr_status_ = pr_status_;
    }

    public SqlScriptStatus getStatus_() {
        return status_;
    }

    public void setStatus_(SqlScriptStatus status_) {
        this.status_ = status_;
    }

    public String getRemark_() {
        return remark_;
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

    public String getExecute_user_() {
        return execute_user_;
    }

    public void setExecute_user_(String execute_user_) {
        this.execute_user_ = execute_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Datetime getExecute_time_() {
        return execute_time_;
    }

    public void setExecute_time_(Datetime execute_time_) {
        this.execute_time_ = execute_time_;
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

    // The constants are pending, executed on beta, executed on main and voided.
    public enum SqlScriptStatus {
        待执行,
        beta已执行,
        main已执行,
        已作废;
    }

    // The constants are unmerged and merged.
    public enum SqlScriptPrStatus {
        未合并,
        已合并;
    }
}
