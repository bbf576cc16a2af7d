package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.security.menu.MenuStatusEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 系统菜单：一级为模块，其下为各菜单（表单），Parent_ 为所属模块的代码
 */
@Component
@Entity
@EntityKey(fields = {"Code_"})
@Table(name = MenuInfoEntity.TABLE)
public class MenuInfoEntity extends CustomEntity {
    public static final String TABLE = "s_menus";

    @Id
    @GeneratedValue
    @Column(name = "主键UID")
    private Integer UID_;
    @Column(name = "菜单代码")
    private String Code_;
    @Column(name = "菜单名称")
    private String Name_;
    @Column(name = "层级")
    private MenuLevelEnum Level_;
    @Column(name = "状态")
    private MenuStatusEnum Status_;
    @Column(name = "上级菜单")
    private String Parent_;
    @Column(name = "分组")
    private String Group_;
    @Column(name = "菜单编号")
    private Integer FormNo_;
    @Column(name = "序")
    private Integer It_;
    @Column(name = "权限代码")
    private String ProcCode_;
    @Column(name = "备注")
    private String Remark_;
    @Column(name = "所属模组")
    private String Module_;
    @Column(name = "隐藏")
    private Boolean Hide_;
    @Column(name = "图标类型")
    private MenuIconTypeEnum MenuIconType_;
    @Column(name = "专用图标")
    private String Icon_;

    public enum MenuLevelEnum {
        未定义,
        一级,
        二级
    }

    /** 菜单图标：使用模组的通用图标，或本菜单的专用图标 Icon_ */
    public enum MenuIconTypeEnum {
        使用通用图标,
        使用专用图标
    }

    public Integer getUID_() {
        return UID_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public MenuLevelEnum getLevel_() {
        return Level_;
    }

    public MenuStatusEnum getStatus_() {
        return Status_;
    }

    public String getParent_() {
        return Parent_;
    }

    public String getGroup_() {
        return Group_;
    }

    public Integer getFormNo_() {
        return FormNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public String getModule_() {
        return Module_;
    }

    public Boolean getHide_() {
        return Hide_;
    }
}
