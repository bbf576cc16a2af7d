/*
 * Maps one ReportList row that describes a report layout: class, file, output type, paper and
 * visibility. Rows are found by the trio of class, file and output type rather than by UID_, so
 * that trio must be unique for a lookup to return one row. Only page name, visibility and remark
 * have setters.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 系统报表：报表类名 Class_、报表文件 FileName_ 与输出类型 FileType_（0 远程、1 本地PDF）确定一张报表
 */
@Component
@Entity
@EntityKey(fields = {"Class_", "FileName_", "FileType_"})
@Table(name = "ReportList")
public class ReportlistEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键UID")
    private Integer UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "报表编号")
    private String Code_;
    @Column(name = "报表类名")
    private String Class_;
    @Column(name = "报表文件")
    private String FileName_;
    @Column(name = "输出类型")
    private Integer FileType_;
    @Column(name = "报表名称")
    private String ReportName_;
    @Column(name = "纸张名称")
    private String PageName_;
    // Paper width and height are in millimetres, as the column names say; A4, for example, is 210
    // by 297.
    @Column(name = "纸宽(mm)")
    private Double Width_;
    @Column(name = "纸高(mm)")
    private Double Height_;
    @Column(name = "公开")
    private Boolean Public_;
    @Column(name = "报表描述")
    private String Remark_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private Datetime UpdateDate_;

    @Override
    public void onUpdatePost(IHandle handle) {
        // Called as an update is posted. It overwrites UpdateUser_ with the handle's user and
        // UpdateDate_ with the current time, while inserts are not stamped by this class.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public void setPageName_(String pageName_) {
        PageName_ = pageName_;
    }

    public void setPublic_(Boolean public_) {
        Public_ = public_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
