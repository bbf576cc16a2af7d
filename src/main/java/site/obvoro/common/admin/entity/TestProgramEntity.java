/*
 * Maps a test program header to a row of s_test_program, keyed by account set and test number.
 * Each row holds a title, an optional project group, an optional priority code and a use state.
 * The static getTestLevelMap supplies the priority codes that level_ is meant to hold, for lookups
 * and pick lists. Items of a program and its runs are kept in separate entities that share
 * test_no_. Everything else is plain getters and setters.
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
 * 测试方案：编号 test_no_、标题、项目、优先级（getTestLevelMap 的代码）与使用状态（UsedEnum 的序号）
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "test_no_" }, corpNo = true)
@Table(name = "s_test_program")
public class TestProgramEntity extends CustomEntity {

    /** 优先级的代码与名称 */
    public static java.util.Map<String, String> getTestLevelMap() {
        // A new LinkedHashMap on each call keeps the order 1, 2, 3 (high, middle, low) for
        // display. It also lets a caller change its copy without affecting the next caller.
        java.util.Map<String, String> items = new java.util.LinkedHashMap<>();
        items.put("1", "高");
        items.put("2", "中");
        items.put("3", "低");
        return items;
    }

    // Filled by the persistence layer. A program is identified by CorpNo_ plus test_no_, not by
    // this id.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "测试编号", length = 20, nullable = false)
    private String test_no_;
    @Column(name = "测试方案", length = 100, nullable = false)
    private String title_;
    // Both group_ and level_ may be null. A level_ that is null or not among the codes of
    // getTestLevelMap gets no name from that map, e.g. get("4") returns null.
    @Column(name = "项目", length = 50)
    private String group_;
    @Column(name = "优先级", length = 10)
    private String level_;
    // Ordinal of the use-state enum, so the order of that enum's constants must not change once
    // rows exist.
    @Column(name = "使用状态", length = 11, nullable = false)
    private Integer used_;
    @Column(name = "建档人员", length = 20, nullable = false)
    private String create_user_;
    @Column(name = "建档时间", nullable = false)
    private Datetime create_time_;
    @Column(name = "更新人员", length = 20, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false)
    private Datetime update_time_;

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

    public String getTitle_() {
        return title_;
    }

    public void setTitle_(String title_) {
        this.title_ = title_;
    }

    public String getGroup_() {
        return group_;
    }

    public void setGroup_(String group_) {
        this.group_ = group_;
    }

    public String getLevel_() {
        return level_;
    }

    public void setLevel_(String level_) {
        this.level_ = level_;
    }

    public Integer getUsed_() {
        return used_;
    }

    public void setUsed_(Integer used_) {
        this.used_ = used_;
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
}
