/*
 * Maps wf_flowusers, where each row puts one user into a corp's sign-off scheme for a document
 * type, either as a signer or as someone only notified. The entity key joins corp, TB_, Scheme_,
 * user type and user code, so one user may appear once as a signer and once as notified in the
 * same scheme. It_ numbers the signing group, and a row also holds a scheme class, a parent
 * account, a ratio and a remark. The hooks stamp the creator and updater, and this class offers no
 * setters for those four fields.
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
 * 签核设置：单别 TB_ 的签核方案 Scheme_ 中的签核或知会人员
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TB_", "Scheme_", "UserType_", "Code_" }, corpNo = true)
@Table(name = "wf_flowusers")
public class WorkflowConfigEntity extends CustomEntity {

    /** 人员类型：签核或知会 */
    public enum UserTypeEnum {
        知会,
        签核
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10)
    private String CorpNo_;
    @Column(name = "单别", length = 4)
    private String TB_;
    @Column(name = "签核方案", length = 30)
    private String Scheme_;
    @Column(name = "人员类型", length = 11)
    private UserTypeEnum UserType_;
    @Column(name = "用户帐号", length = 20)
    private String Code_;
    @Column(name = "签核组", length = 11)
    private Integer It_;
    @Column(name = "方案类", length = 50)
    private String Clazz_;
    @Column(name = "所属上级", length = 20)
    private String ParentAccount_;
    @Column(name = "比例")
    private Double Scale_;
    @Column(name = "备注", length = 200)
    private String Remark_;
    @Column(name = "建档人员", length = 20)
    private String AppUser_;
    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;
    @Column(name = "更新人员", length = 20)
    private String UpdateUser_;
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Only a null corp is replaced by the handle's corp, so a corp set beforehand is kept.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        // The creator and creation time are overwritten on every insert. The call to onUpdatePost
        // then sets the update pair to the same user and a time taken a moment later, so a new row
        // starts with both pairs filled.
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Also runs on each update, refreshing only the update pair and leaving the creator and
        // creation time as they were inserted.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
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

    public String getScheme_() {
        return Scheme_;
    }

    public void setScheme_(String Scheme_) {
        this.Scheme_ = Scheme_;
    }

    public UserTypeEnum getUserType_() {
        return UserType_;
    }

    public void setUserType_(UserTypeEnum UserType_) {
        this.UserType_ = UserType_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getClazz_() {
        return Clazz_;
    }

    public void setClazz_(String Clazz_) {
        this.Clazz_ = Clazz_;
    }

    public String getParentAccount_() {
        return ParentAccount_;
    }

    public void setParentAccount_(String ParentAccount_) {
        this.ParentAccount_ = ParentAccount_;
    }

    public Double getScale_() {
        return Scale_;
    }

    public void setScale_(Double Scale_) {
        this.Scale_ = Scale_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
