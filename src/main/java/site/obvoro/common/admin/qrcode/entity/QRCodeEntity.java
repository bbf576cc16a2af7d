/*
 * Maps one QR code record of table s_qrcode, keyed by its code alone. The record carries the
 * owning book, a name, a class, a JSON payload, an expiry time, a long-term flag and a remark. The
 * fields are private and written through the setters shown.
 */
package site.obvoro.common.admin.qrcode.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 二维码：Code_ 为码值，Data_ 为其携带的数据（JSON），Url_ 为扫码后转向的地址，IsLong_ 为长期有效
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = QRCodeEntity.TABLE)
public class QRCodeEntity extends CustomEntity {
    // The @Table annotation refers to this constant, so the mapped table name and the constant
    // cannot drift apart.
    public static final String TABLE = "s_qrcode";

    /** 二维码的状态 */
    public enum QRStatus {
        /**
         * Declaration order fixes the ordinals: 停用 is 0 and 启用 is 1.
         */
        停用, 启用
    }

    // The sole key, also named in @EntityKey; it is required and at most 30 characters.
    @Id
    @Column(name = "码值", length = 30, nullable = false)
    private String Code_;
    // Owning book code; required and at most 10 characters.
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "名称", length = 50)
    private String Name_;
    @Column(name = "类别", length = 30)
    private String Class_;
    // Declared as a text column, so the JSON payload has no length cap here.
    @Column(name = "数据", columnDefinition = "text")
    private String Data_;
    @Column(name = "过期时间", columnDefinition = "datetime")
    private Datetime ExpirationTime_;
    // A Boolean wrapper mapped to a one-character column, so the field can also be null.
    @Column(name = "长期有效", length = 1)
    private Boolean IsLong_;
    @Column(name = "备注", length = 255)
    private String Remark_;

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setClass_(String class_) {
        Class_ = class_;
    }

    public void setData_(String data_) {
        Data_ = data_;
    }

    public void setExpirationTime_(Datetime expirationTime_) {
        ExpirationTime_ = expirationTime_;
    }

    public void setIsLong_(Boolean isLong_) {
        IsLong_ = isLong_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
