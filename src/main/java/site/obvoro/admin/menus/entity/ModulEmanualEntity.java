/*
 * Maps s_module_manual, one manual text per module code and data type, as the composite EntityKey
 * fixes. Title, content and remark can be read and written. Editor and edit time are write-only in
 * this class.
 */
package site.obvoro.admin.menus.entity;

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
 * 模块操作说明：每个模块（ModuleID_ 为其菜单代码）每种数据类型一篇
 */
@Component
@Entity
@EntityKey(fields = { "ModuleID_", "DataType_" })
@Table(name = "s_module_manual")
public class ModulEmanualEntity extends CustomEntity {
    // A generated id; lookups through the EntityKey use ModuleID_ together with DataType_ instead.
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "模块代码", length = 50, nullable = false)
    private String ModuleID_;
    @Column(name = "数据类型", length = 11, nullable = false)
    private Integer DataType_;
    @Column(name = "标题", length = 100)
    private String Title_;
    // Content is a text column with no length set here, unlike the other string columns.
    @Column(name = "内容", columnDefinition = "text")
    private String Value_;
    @Column(name = "备注", length = 200)
    private String Remark_;
    @Column(name = "更新人员", length = 20)
    private String UpdateUser_;
    // Stored as datetime; neither this field nor UpdateUser_ has a getter.
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    public String getTitle_() {
        return Title_;
    }

    public void setTitle_(String title_) {
        Title_ = title_;
    }

    public String getValue_() {
        return Value_;
    }

    public void setValue_(String value_) {
        Value_ = value_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }
}
