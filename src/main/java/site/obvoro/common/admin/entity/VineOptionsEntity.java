/*
 * Maps one account-set parameter to a row of s_vineoptions, keyed by account set and parameter
 * code. Each row holds a name, a main value, an attached value, and who last changed it and when.
 * Only Value_ can be read back through this class; the name, attached value and update stamps are
 * written through setters only.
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
 * 帐套参数：每个帐套每个参数一行，Code_ 为参数类（IBookOption）的类名
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" })
@Table(name = "s_vineoptions")
public class VineOptionsEntity extends CustomEntity {
    // Filled by the persistence layer; CorpNo_ plus Code_ identify a row.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "参数代码", length = 50, nullable = false)
    private String Code_;
    @Column(name = "参数名称", length = 80)
    private String Name_;
    @Column(name = "参数值", length = 255)
    private String Value_;
    @Column(name = "附加值", length = 255)
    private String AttachedValue_;
    @Column(name = "更新人员", length = 20)
    private String UpdateUser_;
    // Declared with an explicit datetime column type. Like UpdateUser_ it is nullable, so both
    // update stamps may be absent.
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    public String getValue_() {
        return Value_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setValue_(String value_) {
        Value_ = value_;
    }

    public void setAttachedValue_(String attachedValue_) {
        AttachedValue_ = attachedValue_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }
}
