/*
 * Maps one user account to a row of the table named by SystemTable.USER_INFO, keyed by the account
 * code Code_ alone, without the account set. Besides name, password and role, it carries contact
 * data, links to other identities, and switches for security and sales use. Most getters return
 * the field as stored. getSuperUser_ and getDiyRole_ turn null into false, and getProxyUsers_
 * turns null into an empty string, so callers of those three need no null checks. Index_UserCode
 * reuses all fields with the same table and key under a separate entity type.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

import site.obvoro.start.SystemTable;

/**
 * 用户资料
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = SystemTable.USER_INFO)
public class UserInfoEntity extends CustomEntity {
    // Filled by the persistence layer. Lookups go by Code_, which is the key, not by this id.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    // As the only key field, the account code identifies a row on its own, without CorpNo_.
    @Column(name = "用户帐号", length = 20, nullable = false)
    private String Code_;
    @Column(name = "用户姓名", length = 30, nullable = false)
    private String Name_;
    @Column(name = "登录密码(MD5)", length = 32, nullable = false)
    private String Password_;
    @Column(name = "角色代码", length = 30)
    private String RoleCode_;
    @Column(name = "超级用户", nullable = false)
    private Boolean SuperUser_;
    // Stores an EnableEnum ordinal: 0 for stopped and 1 for enabled, matching the column label.
    @Column(name = "启用(1-启用 0-停用)", length = 11, nullable = false)
    private Integer Enabled_;
    @Column(name = "手机号码", length = 20)
    private String Mobile_;
    @Column(name = "头像", length = 255)
    private String ImageUrl_;
    // Several accounts of one person share this value, which groups an individual's accounts; it
    // may not be null.
    @Column(name = "主帐号ID（同一人的各帐号相同）", length = 36, nullable = false)
    private String ID_;
    @Column(name = "QQ号码", length = 20)
    private String QQ_;
    @Column(name = "ERP帐号（ERP帐套#ERP帐号）", length = 50)
    private String ERPAccount_;
    @Column(name = "密保手机", length = 20)
    private String SecretMobile_;
    @Column(name = "绑定的微信 unionid", length = 50)
    private String WeChatUnionID_;
    @Column(name = "所属部门", length = 20)
    private String DeptCode_;
    @Column(name = "备注信息", length = 100)
    private String Remark_;
    @Column(name = "帐号类型(0-普通帐号 1-打印机帐号)", length = 11)
    private Integer AccountType_;
    @Column(name = "自动退出的分钟数", length = 11)
    private Integer AutoExitTime_;
    @Column(name = "自定义角色")
    private Boolean DiyRole_;
    @Column(name = "设备认证方式(0-不指定 1-电脑主机 2-USB安全钥匙)", length = 11)
    private Integer SecurityLevel_;
    @Column(name = "员工工号", length = 20)
    private String HCode_;
    @Column(name = "销售人员使用")
    private Boolean Salesman_;
    @Column(name = "所属帐套代码", length = 10)
    private String BelongCorpCode_;
    // A list of account codes, each followed by a comma, e.g. "a01,b02,".
    @Column(name = "职务代理人（帐号以逗号结尾）", length = 255)
    private String ProxyUsers_;

    /** 启用状态，序号即 Enabled_ 的值 */
    public enum EnableEnum {
        /**
         * The ordinal of each constant is the stored Enabled_ value, so 停用 must stay first (0) and
         * 启用 second (1).
         */
        停用,
        启用
    }

    /** 以用户帐号为索引的用户资料 */
    @Entity
    @EntityKey(fields = { "Code_" })
    @Table(name = SystemTable.USER_INFO)
    public static class Index_UserCode extends UserInfoEntity {
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getPassword_() {
        return Password_;
    }

    public void setPassword_(String password_) {
        Password_ = password_;
    }

    public Integer getEnabled_() {
        return Enabled_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getImageUrl_() {
        return ImageUrl_;
    }

    public String getID_() {
        return ID_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getQQ_() {
        return QQ_;
    }

    public void setQQ_(String qQ_) {
        QQ_ = qQ_;
    }

    public void setERPAccount_(String eRPAccount_) {
        ERPAccount_ = eRPAccount_;
    }

    public String getSecretMobile_() {
        return SecretMobile_;
    }

    public String getWeChatUnionID_() {
        return WeChatUnionID_;
    }

    public void setWeChatUnionID_(String weChatUnionID_) {
        WeChatUnionID_ = weChatUnionID_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getRoleCode_() {
        return RoleCode_;
    }

    public void setRoleCode_(String roleCode_) {
        RoleCode_ = roleCode_;
    }

    public Boolean getSuperUser_() {
        // A null column reads as false, so callers of this getter never treat a user whose
        // SuperUser_ was never set as a super user.
        return SuperUser_ != null && SuperUser_;
    }

    public void setSuperUser_(Boolean superUser_) {
        SuperUser_ = superUser_;
    }

    public void setEnabled_(Integer enabled_) {
        Enabled_ = enabled_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public void setID_(String iD_) {
        ID_ = iD_;
    }

    public void setSecretMobile_(String secretMobile_) {
        SecretMobile_ = secretMobile_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setAccountType_(Integer accountType_) {
        AccountType_ = accountType_;
    }

    public void setAutoExitTime_(Integer autoExitTime_) {
        AutoExitTime_ = autoExitTime_;
    }

    public boolean getDiyRole_() {
        // Same null-as-false rule as getSuperUser_, but returns a primitive so it can be used
        // directly in conditions.
        return DiyRole_ != null && DiyRole_;
    }

    public void setDiyRole_(Boolean diyRole_) {
        DiyRole_ = diyRole_;
    }

    public Integer getSecurityLevel_() {
        return SecurityLevel_;
    }

    public void setSecurityLevel_(Integer securityLevel_) {
        SecurityLevel_ = securityLevel_;
    }

    public void setHCode_(String hCode_) {
        HCode_ = hCode_;
    }

    public void setSalesman_(Boolean salesman_) {
        Salesman_ = salesman_;
    }

    public void setBelongCorpCode_(String belongCorpCode_) {
        BelongCorpCode_ = belongCorpCode_;
    }

    public String getProxyUsers_() {
        // Null becomes "", so callers can search or split the list without a null check. A stored
        // empty string and a null therefore both come back as "".
        return ProxyUsers_ == null ? "" : ProxyUsers_;
    }

    public void setProxyUsers_(String proxyUsers_) {
        ProxyUsers_ = proxyUsers_;
    }

    /** 员工工号（栏位 HCode_） */
    public String getPersonCode_() {
        // Returns HCode_ as stored; in this class it is the only getter for that field, whose
        // setter is setHCode_.
        return HCode_;
    }
}
