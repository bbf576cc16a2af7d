/*
 * Maps table ac_lockedset, one period-closing row per account set and yyyyMM month, keyed by
 * CorpNo_ and YM_ with a generated UID_. The three lock flags and CostWarning_ start as false on
 * each new object. TAppACLockedSet fills YM_ and the audit fields when it inserts a row, and sets
 * the lock flags when it updates one.
 */
package site.obvoro.common.finance.entity;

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
 * 关账设置：每个帐套每个年月（yyyyMM）一行
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_" })
@Table(name = "ac_lockedset")
public class ACLockedSetEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    // Six-character yyyyMM text, so string order equals month order; Download and getAcLockedYM
    // rely on this.
    @Column(name = "年月", length = 6, nullable = false)
    private String YM_;
    // Defaults to false, so a row created by InitYM starts unlocked.
    @Column(name = "业务关帐")
    private Boolean Locked_ = false;
    @Column(name = "财务子系统关帐")
    private Boolean AcLocked_ = false;
    @Column(name = "总帐关帐")
    private Boolean GaccLocked_ = false;
    // CostWarning_ has no setter; only its false default is assigned in this class.
    @Column(name = "同步警告")
    private Boolean CostWarning_ = false;
    @Column(name = "更新人员", length = 20)
    private String UpdateUser_;
    @Column(name = "更新日期")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 20)
    private String AppUser_;
    @Column(name = "建档日期")
    private Datetime AppDate_;

    public String getYM_() {
        return YM_;
    }

    public void setYM_(String yM_) {
        YM_ = yM_;
    }

    public void setLocked_(Boolean locked_) {
        Locked_ = locked_;
    }

    public void setAcLocked_(Boolean acLocked_) {
        AcLocked_ = acLocked_;
    }

    public void setGaccLocked_(Boolean gaccLocked_) {
        GaccLocked_ = gaccLocked_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
