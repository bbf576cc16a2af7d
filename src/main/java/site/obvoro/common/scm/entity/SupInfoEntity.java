/*
 * Persistent mapping of table SupInfo: one supplier per book, keyed by book and supplier code.
 * Each row holds short and full names, an optional linked book and a creation time. Only the
 * short-name getter and the linked-book setter are exposed here.
 */
package site.obvoro.common.scm.entity;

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
 * 供应商资料：帐套 CorpNo_ 的供应商 Code_，VineCorp_ 为与之互联的帐套
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "SupInfo")
public class SupInfoEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "供应商代码", length = 20, nullable = false)
    private String Code_;
    @Column(name = "简称", length = 50)
    private String ShortName_;
    @Column(name = "全称", length = 100)
    private String Name_;
    // Holds the other book this supplier is linked to; ApiSupInfo finds a book's supplier for
    // another book by matching this column.
    @Column(name = "互联帐套", length = 10)
    private String VineCorp_;
    @Column(name = "建档日期")
    private Datetime AppDate_;

    public String getShortName_() {
        return ShortName_;
    }

    public void setVineCorp_(String vineCorp_) {
        VineCorp_ = vineCorp_;
    }
}
