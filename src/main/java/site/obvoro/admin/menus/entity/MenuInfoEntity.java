package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 系统菜单：每个表单（及每个模组）一行，Code_ 为表单代码
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = MenuInfoEntity.Table)
public class MenuInfoEntity extends CustomEntity {
    public static final String Table = "s_menus";

    @Id
    @Column(name = "菜单代码", length = 50, nullable = false)
    private String Code_;
    @Column(name = "菜单名称", length = 50, nullable = false)
    private String Name_;
    @Column(name = "菜单说明", length = 255)
    private String Remark_;
    @Column(name = "所属模组", length = 30)
    private String Module_;
    @Column(name = "菜单编号", length = 11)
    private Integer FormNo_;
    @Column(name = "菜单层级", length = 11)
    private MenuLevelEnum Level_;
    @Column(name = "状态", length = 11)
    private Integer Status_;
    @Column(name = "隐藏", length = 1)
    private Boolean Hide_;
    @Column(name = "权限代码", length = 50)
    private String ProcCode_;
    @Column(name = "图标类型", length = 11)
    private MenuIconTypeEnum MenuIconType_;
    @Column(name = "专用图标", length = 255)
    private String Icon_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getModule_() {
        return Module_;
    }

    public MenuLevelEnum getLevel_() {
        return Level_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public Boolean getHide_() {
        return Hide_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    /** 菜单层级：系统、一级（模组）、二级（表单） */
    public enum MenuLevelEnum {
        系统, 一级, 二级
    }

    /** 菜单图标：使用模组的通用图标，或本菜单的专用图标 Icon_ */
    public enum MenuIconTypeEnum {
        使用通用图标, 使用专用图标
    }
}
