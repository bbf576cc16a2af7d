/*
 * Maps s_white_list, keyed by corp, type and value together, so a given value appears once per
 * type within a corp. type_ and status_ are String columns holding enum ordinals as text. The
 * entity has setters for type, value, status and remark and no getters.
 */
package site.obvoro.admin.whiteList.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 白名单：每个帐套下类型与值唯一
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "type_", "value_" })
@Table(name = WhiteListEntity.TABLE)
public class WhiteListEntity extends CustomEntity {
    public static final String TABLE = "s_white_list";

    /** 白名单状态，status_ 存其序号 */
    public enum WhiteListStatusEnum {
        /**
         * Ordinal 0, so status_ "0" means 停用 and "1" means 启用.
         */
        停用,
        启用
    }

    /** 白名单类型，type_ 存其序号 */
    public enum WhiteListTypeEnum {
        /**
         * Ordinals run 手机号码 0, IP地址 1 and 帐套 2, so an IP entry stores type_ as "1". Reordering
         * these constants changes the meaning of stored rows.
         */
        手机号码,
        IP地址,
        帐套
    }

    // Field UID_ maps to a column named ID, not UID as in the other entities here.
    @Id
    @GeneratedValue
    @Column(name = "ID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "类型", length = 11, nullable = false)
    private String type_;
    // At most 20 characters, and part of the entity key.
    @Column(name = "值", length = 20, nullable = false)
    private String value_;
    @Column(name = "状态", length = 11)
    private String status_;
    @Column(name = "备注", length = 100)
    private String remark_;

    public void setType_(String type_) {
        this.type_ = type_;
    }

    public void setValue_(String value_) {
        this.value_ = value_;
    }

    public void setStatus_(String status_) {
        this.status_ = status_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
