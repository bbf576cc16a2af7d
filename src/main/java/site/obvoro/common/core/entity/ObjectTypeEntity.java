/*
 * Maps s_objtype, the tree of counterparty categories keyed by Code_, and exposes only the name.
 * With four digits per level, a second-level code such as 00010002 has PCode_ 0001 and Level_ 1.
 * The 40-character code limit allows ten levels.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 往来对象分类：代码每级 4 位，PCode_ 为上级代码，一级分类的 Level_ 为 0
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = "s_objtype")
public class ObjectTypeEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "分类代码", length = 40, nullable = false)
    private String Code_;
    @Column(name = "分类名称", length = 50, nullable = false)
    private String Name_;
    @Column(name = "上级代码", length = 40)
    private String PCode_;
    @Column(name = "层级", length = 11)
    private Integer Level_;
    @Column(name = "备注", length = 100)
    private String Remark_;

    public String getName_() {
        return Name_;
    }
}
