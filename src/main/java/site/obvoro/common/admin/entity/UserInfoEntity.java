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
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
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
    @Column(name = "启用(1-启用 0-停用)", length = 11, nullable = false)
    private Integer Enabled_;
    @Column(name = "手机号码", length = 20)
    private String Mobile_;
    @Column(name = "头像", length = 255)
    private String ImageUrl_;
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
}
