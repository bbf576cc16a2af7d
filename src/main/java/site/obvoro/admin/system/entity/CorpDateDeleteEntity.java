/*
 * Maps the s_corp_data_delete table, where a row is one delete request for a corp, found by
 * DeleteNo_ through the entity key. Nullable Boolean flags and the TranDate_ text set what the
 * request covers. AppUser_ and AppDate_ record who filed it, and the Update pair records who
 * carried it out. Only DeleteNo_, CorpNo_ and Status_ can be read. Only Status_, UpdateUser_ and
 * UpdateDate_ can be written, so those are the only changes this class allows after load.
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
 * 帐套系统数据删除申请：每笔申请一行，各 Chk 栏为勾选的删除项目
 */
@Component
@Entity
@EntityKey(fields = { "DeleteNo_" })
@Table(name = "s_corp_data_delete")
public class CorpDateDeleteEntity extends CustomEntity {

    // The values Status_ can hold; because Status_ is non-null, a saved row carries one of these
    // three.
    public enum DeleteStatusEnum {
        未删除, 已删除, 已作废
    }

    // Generated surrogate id; keyed lookups go by DeleteNo_, as @EntityKey states, not by this
    // column.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "申请单号", length = 20, nullable = false)
    private String DeleteNo_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "删除所有单据")
    private Boolean ChkTran_;
    // A plain string of at most 10 characters rather than a Datetime, so its format is whatever
    // the writer stores.
    @Column(name = "删除此日期之前的单据", length = 10)
    private String TranDate_;
    @Column(name = "删除所有商品")
    private Boolean ChkPart_;
    @Column(name = "删除所有财务")
    private Boolean ChkAC_;
    @Column(name = "删除所有供应商")
    private Boolean ChkSup_;
    @Column(name = "删除所有客户")
    private Boolean ChkCus_;
    @Column(name = "删除所有其他")
    private Boolean ChkOther_;
    @Column(name = "删除所有车队长")
    private Boolean ChkCaptain;
    @Column(name = "删除所有司机")
    private Boolean ChkDriver;
    @Column(name = "删除所有车辆")
    private Boolean ChkCar;
    // Non-null, so a row cannot be saved without one of the DeleteStatusEnum values.
    @Column(name = "删除状态", nullable = false)
    private DeleteStatusEnum Status_;
    @Column(name = "申请帐号", length = 20, nullable = false)
    private String AppUser_;
    @Column(name = "申请时间", nullable = false)
    private Datetime AppDate_;
    // UpdateUser_ and UpdateDate_ are nullable and stay empty until setUpdateUser_ and
    // setUpdateDate_ fill them.
    @Column(name = "执行帐号", length = 20)
    private String UpdateUser_;
    @Column(name = "执行时间")
    private Datetime UpdateDate_;

    public String getDeleteNo_() {
        return DeleteNo_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public DeleteStatusEnum getStatus_() {
        return Status_;
    }

    // Changes only the status; the executor fields need their own setter calls.
    public void setStatus_(DeleteStatusEnum status_) {
        Status_ = status_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }
}
