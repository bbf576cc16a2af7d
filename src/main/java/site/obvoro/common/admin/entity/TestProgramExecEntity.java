/*
 * Maps one run of a test program to a row of s_test_program_exec, keyed by account set, test
 * number and run number it_, so one program may have many runs. Each run records the tested
 * version (a code from getTestVersion), a status ordinal, an optional remark, start and end times,
 * and the tester. end_time_ is the only time that may be null, which leaves room for a run that
 * has started but not yet ended.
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
 * 测试方案的一次执行：第 it_ 次，测试版本，状态为 TestPlanExecEntity.TestPlanExecStatusEnum 的序号
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "test_no_", "it_" }, corpNo = true)
@Table(name = "s_test_program_exec")
public class TestProgramExecEntity extends CustomEntity {

    /** 测试版本的代码与名称 */
    public static java.util.Map<String, String> getTestVersion() {
        // Each code maps to itself, so the name shown equals the stored code. Insertion order puts
        // beta before release, and a fresh map is built on every call.
        java.util.Map<String, String> items = new java.util.LinkedHashMap<>();
        items.put("beta", "beta");
        items.put("release", "release");
        return items;
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "测试编号", length = 20, nullable = false)
    private String test_no_;
    // Run number under one test_no_. It completes the key, so it must differ between runs of the
    // same program.
    @Column(name = "执行序", length = 11, nullable = false)
    private Integer it_;
    @Column(name = "测试版本", length = 20)
    private String test_version_;
    // A status ordinal, so its meaning depends on the constant order of the enum it is taken from.
    @Column(name = "测试状态", length = 11, nullable = false)
    private Integer status_;
    @Column(name = "备注", length = 200)
    private String remark_;
    @Column(name = "开始时间", nullable = false)
    private Datetime start_time_;
    @Column(name = "完成时间")
    private Datetime end_time_;
    // Named create_user_ but labelled as the tester; it is the only person field of a run.
    @Column(name = "测试人员", length = 20, nullable = false)
    private String create_user_;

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

    public String getTest_no_() {
        return test_no_;
    }

    public void setTest_no_(String test_no_) {
        this.test_no_ = test_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getTest_version_() {
        return test_version_;
    }

    public void setTest_version_(String test_version_) {
        this.test_version_ = test_version_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Datetime getStart_time_() {
        return start_time_;
    }

    public void setStart_time_(Datetime start_time_) {
        this.start_time_ = start_time_;
    }

    public Datetime getEnd_time_() {
        return end_time_;
    }

    public void setEnd_time_(Datetime end_time_) {
        this.end_time_ = end_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }
}
