/*
 * Maps one row of s_import_file, the log of an Excel import. A row records which corp, menu and
 * function ran the import, the file name, how many records the file held and how many succeeded,
 * and who ran it and when. UID_ is the generated primary key and also the entity key used for
 * lookups. Nothing in this class fills the corp, user or time columns, so their values come from
 * whoever saves the row.
 */
package site.obvoro.common.core.entity;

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
 * Excel 导入记录（ImportExcelPage）：某菜单的某功能导入的文件，其资料笔数与成功笔数
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = "s_import_file")
public class ImportFileEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;
    // MenuCode_ and FuncCode_ together say which screen and function ran the import. Each is
    // limited to 50 characters.
    @Column(name = "导入的菜单", length = 50, nullable = false)
    private String MenuCode_;
    @Column(name = "导入的功能", length = 50, nullable = false)
    private String FuncCode_;
    @Column(name = "文件名称", length = 200, nullable = false)
    private String FileName_;
    // Total_ counts the records read and Success_ those imported, so the difference gives the
    // failures. For example, 120 read and 117 imported leaves 3.
    @Column(name = "资料笔数", length = 11, nullable = false)
    private Integer Total_;
    @Column(name = "成功笔数", length = 11, nullable = false)
    private Integer Success_;
    @Column(name = "导入人员", length = 20, nullable = false)
    private String AppUser_;
    @Column(name = "导入时间", nullable = false)
    private Datetime AppDate_;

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

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String MenuCode_) {
        this.MenuCode_ = MenuCode_;
    }

    public String getFuncCode_() {
        return FuncCode_;
    }

    public void setFuncCode_(String FuncCode_) {
        this.FuncCode_ = FuncCode_;
    }

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String FileName_) {
        this.FileName_ = FileName_;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer Total_) {
        this.Total_ = Total_;
    }

    public Integer getSuccess_() {
        return Success_;
    }

    public void setSuccess_(Integer Success_) {
        this.Success_ = Success_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }
}
