/*
 * Maps the employee table p_phr as an entity keyed by CorpNo_ and Code_ through @EntityKey, with a
 * generated UID_ as the database id; of its columns only the employee name is exposed, through
 * getName_.
 */
package site.obvoro.common.hr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 员工资料：各帐套的员工，Code_ 为员工工号
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = PhrEntity.TABLE)
public class PhrEntity extends CustomEntity {
    // Also passed to @Table, so the mapping and any reference to TABLE use one string.
    public static final String TABLE = "p_phr";

    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "员工工号", length = 20, nullable = false)
    private String Code_;
    @Column(name = "姓名", length = 30, nullable = false)
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
