/*
 * Maps the BOMProcess table of process codes and names, keyed by company code and process code,
 * and exposes only the name through a getter.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 工序（制程）代码表（表 BOMProcess），按帐套与工序代码取用
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "BOMProcess")
public class BomProcessEntity extends CustomEntity {
    // Generated row id, separate from the business key given in EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    // The Java field names differ from the table's column names; the Column annotations give the
    // mapping.
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "工序代码", length = 20, nullable = false)
    private String Code_;
    @Column(name = "工序名称", length = 50, nullable = false)
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
