/*
 * Maps the CusInfo table for the entity layer, with an entity key of CorpNo_ plus Code_ marked
 * corpNo, and exposes only the short name.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 客户资料（表 CusInfo），按帐套与客户代码取用
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "CusInfo")
public class CusInfoEntity extends CustomEntity {
    // The database generates this id on insert; lookups go by the CorpNo_ and Code_ key, not by
    // this id.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "客户代码", length = 20, nullable = false)
    private String Code_;
    @Column(name = "客户简称", length = 50, nullable = false)
    private String ShortName_;

    public String getShortName_() {
        return ShortName_;
    }
}
