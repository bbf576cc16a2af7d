/*
 * Maps the s_industry table, one row per industry keyed by Code_, with read-only getters for code,
 * name and usage state.
 */
package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.UsedEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 系统行业（行业版本）：帐套的 IndustryCode_ 为其代码
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = IndustryInfoEntity.TABLE)
public class IndustryInfoEntity extends CustomEntity {
    public static final String TABLE = "s_industry";

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    // The EntityKey names Code_, so lookups by key use this code rather than the generated UID.
    @Column(name = "行业代码", length = 20, nullable = false)
    private String Code_;
    @Column(name = "行业名称", length = 50, nullable = false)
    private String Name_;
    // Stored as a UsedEnum in a column sized 11, like UID.
    @Column(name = "使用状态", length = 11, nullable = false)
    private UsedEnum Used_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public UsedEnum getUsed_() {
        return Used_;
    }
}
