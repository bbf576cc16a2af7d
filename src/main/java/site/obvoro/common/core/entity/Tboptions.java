/*
 * Maps TBOptions, the per-corp settings for each document type, with one row per corp and TB_ code
 * and an entity key marked as corp-scoped. The flags decide automatic finalising, printing and
 * posting, whether drafts may print and whether sign-off is enabled. Other columns set the
 * lot-number source, unit-price decimals, default department and remark. The only hook fills a
 * missing corp before insert. Every column except UID_ has both a getter and a setter.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 单据参数：每个帐套每种单别一行
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TB_" }, corpNo = true)
@Table(name = "TBOptions")
public class Tboptions extends CustomEntity {

    // Generated primary key with a getter only. Rows are located by the entity key, corp plus TB_,
    // not by this value.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10)
    private String CorpNo_;
    // Document type code of at most 4 characters. Together with CorpNo_, it identifies the row.
    @Column(name = "单别", length = 4)
    private String TB_;
    @Column(name = "单据名称", length = 30)
    private String Name_;
    @Column(name = "自动生效")
    private Boolean AutoFinal_;
    @Column(name = "自动打印")
    private Boolean AutoPrint_;
    @Column(name = "自动记账")
    private Boolean AutoAc_;
    @Column(name = "草稿允许打印")
    private Boolean AllowDraftPrint_;
    @Column(name = "启用签核")
    private Boolean WorkFlowEnabled_;
    @Column(name = "批号来源", length = 11)
    private Integer LotNoSource_;
    // Decimal places kept on unit prices. For example, a value of 4 keeps four digits after the
    // point, as in 12.3457.
    @Column(name = "单价保留小数位", length = 11)
    private Integer OriUPPoint_;
    @Column(name = "部门代码", length = 10)
    private String DeptCode_;
    @Column(name = "备注", length = 200)
    private String Remark_;
    // The creator, creation time, updater and update time are not stamped by any hook in this
    // class, so whoever saves the row must set them through the setters.
    @Column(name = "建档人员", length = 20)
    private String AppUser_;
    // columnDefinition fixes the column type to datetime when the schema is generated from the
    // annotations.
    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;
    @Column(name = "更新人员", length = 20)
    private String UpdateUser_;
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Replaces CorpNo_ only when it is null. A corp set beforehand, even an empty one, is
        // kept, so a caller may save rows for a corp other than the handle's.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
    }

    public Integer getUID_() {
        return UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Boolean getAutoFinal_() {
        return AutoFinal_;
    }

    public void setAutoFinal_(Boolean AutoFinal_) {
        this.AutoFinal_ = AutoFinal_;
    }

    public Boolean getAutoPrint_() {
        return AutoPrint_;
    }

    public void setAutoPrint_(Boolean AutoPrint_) {
        this.AutoPrint_ = AutoPrint_;
    }

    public Boolean getAutoAc_() {
        return AutoAc_;
    }

    public void setAutoAc_(Boolean AutoAc_) {
        this.AutoAc_ = AutoAc_;
    }

    public Boolean getAllowDraftPrint_() {
        return AllowDraftPrint_;
    }

    public void setAllowDraftPrint_(Boolean AllowDraftPrint_) {
        this.AllowDraftPrint_ = AllowDraftPrint_;
    }

    public Boolean getWorkFlowEnabled_() {
        return WorkFlowEnabled_;
    }

    public void setWorkFlowEnabled_(Boolean WorkFlowEnabled_) {
        this.WorkFlowEnabled_ = WorkFlowEnabled_;
    }

    public Integer getLotNoSource_() {
        return LotNoSource_;
    }

    public void setLotNoSource_(Integer LotNoSource_) {
        this.LotNoSource_ = LotNoSource_;
    }

    public Integer getOriUPPoint_() {
        return OriUPPoint_;
    }

    public void setOriUPPoint_(Integer OriUPPoint_) {
        this.OriUPPoint_ = OriUPPoint_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
