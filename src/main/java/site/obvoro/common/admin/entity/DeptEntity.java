/*
 * Maps s_dept rows keyed by account and department code, with plain accessors for every column.
 * Positions are handed out as an Optional because that column may be null.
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
 * 帐套的部门：代码、名称、可选的职位（以逗号分隔）与停用标记
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "s_dept")
public class DeptEntity extends CustomEntity {
    /** 车队的经营类型，以序号存于 affiliated_type_ */
    public enum AffiliatedType {
        自营,
        托管,
        挂靠
    }

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "部门代码", length = 20, nullable = false)
    private String Code_;
    @Column(name = "部门名称", length = 50, nullable = false)
    private String Name_;
    // Nullable and up to 200 characters, holding several positions in one comma-joined text.
    @Column(name = "职位", length = 200)
    private String Positions_;
    // Required by the column definition, but the field has no default, so callers must set it
    // before saving.
    @Column(name = "停用", nullable = false)
    private Boolean Disable_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    // Hands back Optional.empty when the column is null, so callers must handle a department with
    // no positions.
    public java.util.Optional<String> getPositions_() {
        return java.util.Optional.ofNullable(Positions_);
    }

    public void setPositions_(String Positions_) {
        this.Positions_ = Positions_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
