/*
 * Maps s_category rows: items of one account grouped under a type code, with audit fields. The
 * insert and update hooks fill those audit fields from the handle. Rows are keyed by account and
 * code, so a code is one key per account whatever its type.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 通用类别：每个帐套的各类别（parent_code_ 为其类型代码）下的项目，按 it_ 排序
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" })
@Table(name = "s_category")
public class CategoryEntity extends CustomEntity {

    /** 类别的类型，代码为其下项目的 parent_code_ */
    public enum CategoryType {
        /**
         * The string passed in is the value stored in parent_code_ for items of this type.
         */
        车辆能源类型("1005");

        private final String code;

        CategoryType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "类型代码", length = 10, nullable = false)
    private String parent_code_;
    @Column(name = "代码", length = 20, nullable = false)
    private String code_;
    @Column(name = "名称", length = 50, nullable = false)
    private String name_;
    // Defaults to an empty string, so a row inserted without a remark does not carry null here.
    @Column(name = "备注", length = 200)
    private String remark_ = "";
    @Column(name = "停用否")
    private Boolean disable_ = false;
    // Sort position, read and written through getIt_ and setIt_. It has no default and may stay
    // null.
    @Column(name = "排序")
    private Integer it_;
    @Column(name = "建档人员", length = 20)
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_time_;
    @Column(name = "更新人员", length = 20)
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_time_;

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getParent_code_() {
        return parent_code_;
    }

    public void setParent_code_(String parent_code_) {
        this.parent_code_ = parent_code_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public void setDisable_(Boolean disable_) {
        this.disable_ = disable_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    // Stamps the creator and time, then calls onUpdatePost, so a new row starts with update user
    // and time equal to the creator's.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Runs on every update and overwrites the updater and time with the handle's current user and
    // the present moment.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }
}
