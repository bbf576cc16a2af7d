/*
 * Maps table s_system_option: one registration row per account-set option class. The row is looked
 * up by code_, the class key, rather than by its generated UID_. It stores a display number, name,
 * group, sort index, category, status and remark. Category and status are Java enums whose
 * ordinals SvrSystemOption converts from request integers. Only name_ has a getter; the other
 * fields are written through setters.
 */
package site.obvoro.admin.options.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 系统参数：每个帐套参数类（IBookOption，code_ 为其类名）一行，定其分组、排序、类别与状态
 */
@Component
@Entity
@EntityKey(fields = { "code_" })
@Table(name = "s_system_option")
public class SystemOptionEntity extends CustomEntity {

    /** 参数的类别 */
    public enum OptionCategory {
        /**
         * SvrSystemOption maps request integers to these by ordinal: 0 for 系统通用, 1 for 行业专用.
         */
        系统通用,
        行业专用
    }

    /** 参数的状态 */
    public enum OptionStatus {
        /**
         * Ordinal 0 is 启用, the state newly registered options get; ordinal 1 is 停用.
         */
        启用,
        停用
    }

    // Generated, but not the entity key: EntityOne lookups pass code_.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "编号", length = 20, nullable = false)
    private String no_;
    // Key of the option class, matched against IBookOption.getKey when registering; at most 50
    // characters.
    @Column(name = "代码", length = 50, nullable = false)
    private String code_;
    @Column(name = "名称", length = 80, nullable = false)
    private String name_;
    @Column(name = "分组", length = 30, nullable = false)
    private String group_;
    // Sort order inside group_. Listings sort by group_, then index_, then code_.
    @Column(name = "排序", length = 11, nullable = false)
    private Integer index_;
    @Column(name = "类别", length = 11, nullable = false)
    private OptionCategory category_;
    @Column(name = "状态", length = 11, nullable = false)
    private OptionStatus status_;
    @Column(name = "备注", length = 200)
    private String remark_;

    public String getName_() {
        return name_;
    }

    public void setNo_(String no_) {
        this.no_ = no_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setGroup_(String group_) {
        this.group_ = group_;
    }

    public void setIndex_(Integer index_) {
        this.index_ = index_;
    }

    public void setCategory_(OptionCategory category_) {
        this.category_ = category_;
    }

    public void setStatus_(OptionStatus status_) {
        this.status_ = status_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
