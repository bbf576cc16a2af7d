/*
 * Maps s_cus_apply, with one record per pair of applying corp and customer code, since those two
 * fields form the entity key. A row holds two file references, a status, a create time and the
 * update pair. It also holds corp_no_, which is nullable and written only through its setter. Only
 * apply_status_ can be read. The setters change the status, the new corp and the update pair one
 * at a time, so a status change and its update fields are separate calls.
 */
package site.obvoro.admin.system.entity;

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
 * 客户申请接入：帐套的客户申请开立自己的帐套，审核通过后 corp_no_ 为其新帐套
 */
@Component
@Entity
@EntityKey(fields = { "apply_corp_", "apply_cus_code_" })
@Table(name = CusApplyEntity.TABLE)
public class CusApplyEntity extends CustomEntity {
    // Kept as a constant so that @Table and any code using CusApplyEntity.TABLE share one table
    // name.
    public static final String TABLE = "s_cus_apply";

    /** 申请状态，存其序号 */
    public enum CusApplyStatus {
        /**
         * Stored by ordinal, 已提交 is 0, 审核通过 is 1 and 拒绝申请 is 2, so inserting or reordering
         * constants changes what existing rows mean.
         */
        已提交, 审核通过, 拒绝申请
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    // Together with apply_cus_code_ this makes the entity key, so a second application from the
    // same corp for the same customer code maps to the same record.
    @Column(name = "申请方帐套", length = 10, nullable = false)
    private String apply_corp_;
    @Column(name = "申请方客户代码", length = 20, nullable = false)
    private String apply_cus_code_;
    @Column(name = "营业执照", length = 255)
    private String cus_id_file_;
    @Column(name = "接入申请单", length = 255)
    private String cus_contract_file_;
    // Nullable, and set only through setCorp_no_.
    @Column(name = "新增帐套", length = 10)
    private String corp_no_;
    @Column(name = "申请状态", length = 11, nullable = false)
    private CusApplyStatus apply_status_;
    // columnDefinition fixes the column type as datetime; update_time_ below is declared the same
    // way.
    @Column(name = "申请时间", columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", length = 20)
    private String update_user_;
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime update_time_;

    public CusApplyStatus getApply_status_() {
        return apply_status_;
    }

    public void setApply_status_(CusApplyStatus apply_status_) {
        this.apply_status_ = apply_status_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
