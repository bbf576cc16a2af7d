/*
 * Maps the user-roles table, whose name comes from SystemTable.USER_ROLES, with one row per role
 * code. A role stores its type as a RoleTypeEnum ordinal, plus an optional standard role,
 * industry, sort order, system and disable flags, and a default page and module that start as
 * empty strings. The insert hook supplies the corp and type when they are missing. The getters
 * turn stored values into what callers use: a resolved standard role and an enum type.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

import site.obvoro.start.SystemTable;

/**
 * 用户角色：自定义角色的代码即其用户帐号，StandardRole_ 为其参考的标准角色
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = SystemTable.USER_ROLES)
public class UserRolesInfoEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "角色代码", length = 30, nullable = false)
    private String Code_;
    @Column(name = "角色名称", length = 50, nullable = false)
    private String Name_;
    @Column(name = "参考角色", length = 30)
    private String StandardRole_;
    @Column(name = "角色类型", length = 11)
    private Integer RoleType_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "行业代码", length = 20)
    private String IndustryCode_;
    @Column(name = "排序", length = 11)
    private Integer It_;
    @Column(name = "系统角色", length = 30)
    private String AdminRole_;
    @Column(name = "内置角色", length = 1)
    private Boolean System_;
    @Column(name = "是否停用", length = 1)
    private Boolean Disable_;
    @Column(name = "默认首页", length = 100)
    private String DefPage_ = "";
    @Column(name = "默认模组", length = 30)
    private String DefModule_ = "";

    /** 角色类型，序号即 RoleType_ 的值 */
    public enum RoleTypeEnum {
        系统角色,
        企业角色,
        用户角色;

        /** 序号 index 的名称，超出时为空字符串 */
        public static String getName(int index) {
            // The range check turns a bad stored number into an empty name instead of an
            // exception. For example, 1 gives 企业角色 and 5 gives an empty string.
            return index >= 0 && index < values().length ? values()[index].name() : "";
        }
    }

    /** 新增的角色属于调用者的帐套，未指定类型时为企业角色 */
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        // The type is checked separately from the corp, so a caller may preset either one. A null
        // type becomes 1, the ordinal of 企业角色.
        if (RoleType_ == null)
            RoleType_ = RoleTypeEnum.企业角色.ordinal();
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    /** 参考角色，未设置时为角色本身 */
    public String getStandardRole_() {
        // A null or empty reference falls back to the role's own code. For example, Code_ R01 with
        // no StandardRole_ returns R01.
        return StandardRole_ == null || StandardRole_.isEmpty() ? Code_ : StandardRole_;
    }

    public RoleTypeEnum getRoleType_() {
        // A null RoleType_ reads as ordinal 0, 系统角色, which is not the insert default of 企业角色.
        return RoleTypeEnum.values()[RoleType_ == null ? 0 : RoleType_];
    }

    public String getIndustryCode_() {
        return IndustryCode_;
    }

    public String getDefPage_() {
        return DefPage_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setIndustryCode_(String industryCode_) {
        IndustryCode_ = industryCode_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public void setStandardRole_(String standardRole_) {
        StandardRole_ = standardRole_;
    }

    public void setAdminRole_(String adminRole_) {
        AdminRole_ = adminRole_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setSystem_(Boolean system_) {
        System_ = system_;
    }

    public void setDisable_(Boolean disable_) {
        Disable_ = disable_;
    }

    public void setDefPage_(String defPage_) {
        DefPage_ = defPage_;
    }

    public void setDefModule_(String defModule_) {
        DefModule_ = defModule_;
    }
}
