/*
 * Maps SysProc, the catalogue of permission codes keyed by Code_, each with a name, a group and a
 * sort number. The nine Boolean columns from Execute_ to Output_ mark which actions may be granted
 * for a code: execute, append, modify, delete, final, cancel, recycle, print and output. Only
 * code, name, group and sort number have getters, and no field has a setter.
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
 * 系统权限代码（表 SysProc）：Execute_ 至 Output_ 为此权限可设定的各动作
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = "SysProc")
public class SysProcEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID")
    private Integer UID_;
    @Column(name = "权限代码", length = 50)
    private String Code_;
    @Column(name = "权限名称", length = 50)
    private String Name_;
    @Column(name = "分组", length = 30)
    private String Group_;
    @Column(name = "排序")
    private Integer It_;
    @Column(name = "执行")
    private Boolean Execute_;
    @Column(name = "增加")
    private Boolean Append_;
    @Column(name = "修改")
    private Boolean Modify_;
    @Column(name = "删除")
    private Boolean Delete_;
    @Column(name = "审核")
    private Boolean Final_;
    @Column(name = "撤销")
    private Boolean Cancel_;
    @Column(name = "作废")
    private Boolean Recycle_;
    @Column(name = "打印")
    private Boolean Print_;
    @Column(name = "导出")
    private Boolean Output_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getGroup_() {
        return Group_;
    }

    public Integer getIt_() {
        return It_;
    }
}
