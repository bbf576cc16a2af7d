/*
 * Maps one option value of one user to a row of s_useroptions. The key is user code plus option
 * code, without the account set, so a user has one row per option. Name_ can only be written here,
 * while Code_ and Value_ can be read back; Value_ is text of up to 100 characters, so other types
 * need converting by the caller.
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

/**
 * 用户选项：每个用户每个选项一行，Code_ 为选项类的类名
 */
@Component
@Entity
@EntityKey(fields = { "UserCode_", "Code_" })
@Table(name = "s_useroptions")
public class UserOptionsEntity extends CustomEntity {
    // Generated by the persistence layer; rows are identified by UserCode_ plus Code_.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "用户帐号", length = 20, nullable = false)
    private String UserCode_;
    @Column(name = "选项代码", length = 50, nullable = false)
    private String Code_;
    @Column(name = "选项名称", length = 50)
    private String Name_;
    @Column(name = "选项值", length = 100)
    private String Value_;

    public String getCode_() {
        return Code_;
    }

    public void setUserCode_(String userCode_) {
        UserCode_ = userCode_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getValue_() {
        return Value_;
    }

    public void setValue_(String value_) {
        Value_ = value_;
    }
}
