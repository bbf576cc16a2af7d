/*
 * Maps s_address_book, a per-user contact list keyed by a generated UID_; each row belongs to
 * owner_ within CorpNo_, may link to a system account through user_code_, and stores its source
 * and category as the nested enums.
 */
package site.obvoro.common.oa;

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
 * 个人通讯录：每个用户（owner_）的联系人，source_ 为 Source 的序号，type_ 为 AddressBookType 的序号
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = AddressBookEntity.TABLE)
public class AddressBookEntity extends CustomEntity {
    // Also passed to @Table, so both use one string.
    public static final String TABLE = "s_address_book";

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "所属用户", length = 20, nullable = false)
    private String owner_;
    @Column(name = "联系姓名", length = 30, nullable = false)
    private String name_;
    @Column(name = "联系电话", length = 30, nullable = false)
    private String contact_;
    // Nullable, while owner_, name_ and contact_ are required.
    @Column(name = "用户帐号", length = 20)
    private String user_code_;
    @Column(name = "单位", length = 50)
    private String corp_name_;
    @Column(name = "电话来源", length = 11)
    private Source source_;
    @Column(name = "分类", length = 11)
    private AddressBookType type_;
    @Column(name = "备注", length = 255)
    private String remark_;
    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime create_time_;

    /** 电话来源 */
    public enum Source {
        /**
         * Rows keep the ordinal, so constant order fixes the meaning of stored values; reordering
         * would change existing rows.
         */
        手工录入,
        系统用户,
        名片识别
    }

    /** 分类 */
    public enum AddressBookType {
        /**
         * Stored by ordinal too, so reordering shifts existing rows' categories.
         */
        同事,
        客户,
        供应商,
        其它
    }
}
