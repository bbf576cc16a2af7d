/*
 * Maps the s_menus table of system menus: first-level rows are modules, and other rows point to
 * their module through Parent_. Rows are keyed by Code_. Queries elsewhere, such as in
 * SvrRoleMenu, compare the level and status enums by ordinal, so the order of their constants
 * matters. The defaults on Level_, Parent_, FormNo_, It_ and MenuIconType_ make a freshly built
 * entity a second-level menu at position 0 under no module.
 */
package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.security.MenuGroupEnum;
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
    // New menus default to second level, so only rows set to 一级 count as modules.
    @Column(name = "层级")
    private MenuLevelEnum Level_ = MenuLevelEnum.二级;
    // Only rows whose status equals 使用中 appear in shortcut selection and module lists.
    @Column(name = "状态")
    private MenuStatusEnum Status_;
    // A new entity starts with an empty module code, not null.
    @Column(name = "上级菜单")
    private String Parent_ = "";
    @Column(name = "分组")
    private String Group_;
    // Copied into a role's shortcut as its FormNo_ when the menu is picked.
    @Column(name = "菜单编号")
    private Integer FormNo_ = 0;
    // The ordering key within a module; modules themselves are also ordered by it.
    @Column(name = "序")
    private Integer It_ = 0;
    @Column(name = "权限代码")
    private String ProcCode_;
    @Column(name = "备注")
    private String Remark_;
    @Column(name = "所属模组")
    private String Module_;
    @Column(name = "隐藏")
    private Boolean Hide_;
    // Typed as MenuGroupEnum despite its name and defaults to 日常操作; MenuIconTypeEnum below is not
    // the type of this field.
    @Column(name = "菜单分组")
    private MenuGroupEnum MenuIconType_ = MenuGroupEnum.日常操作;
    @Column(name = "专用图标")
    private String Icon_;
    @Column(name = "是否为模组")
    private Boolean Folder_;
    // A plain Integer, not an enum type, so the mapping applies no enum conversion to it.
    @Column(name = "订购类型")
    private Integer OrderType_;
    @Column(name = "是否为元素")
    private Boolean Element_;
    @Column(name = "需要权限")
    private Boolean Security_;
    @Column(name = "版本")
    private String Edition_;
    @Column(name = "桌面版")
    private Boolean Win_;
    @Column(name = "网页版")
    private Boolean Web_;
    @Column(name = "手机版")
    private Boolean Phone_;
    @Column(name = "建档时间")
    private Datetime AppDate_;
    @Column(name = "更新标识")
    private String UpdateKey_;
    @Column(name = "唯一标识")
    private String ID_;

    // Stored and queried by ordinal: 未定义 0, 一级 1, 二级 2. Adding a constant before 二级 would change
    // what the stored numbers mean.
    public enum MenuLevelEnum {
        未定义,
        一级,
        二级
    }

    /** 菜单图标：使用模组的通用图标，或本菜单的专用图标 Icon_（设有 Icon_ 者） */
    public enum MenuIconTypeEnum {
        使用通用图标,
        使用专用图标
    }

    // SvrRoleMenu.batchSelect turns this into text and uses it as the map key that the requested
    // UIDs are matched against.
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

    public Boolean getFolder_() {
        return Folder_;
    }

    public void setFolder_(Boolean folder_) {
        this.Folder_ = folder_;
    }

    public Integer getOrderType_() {
        return OrderType_;
    }

    public void setOrderType_(Integer orderType_) {
        this.OrderType_ = orderType_;
    }

    public Boolean getElement_() {
        return Element_;
    }

    public void setElement_(Boolean element_) {
        this.Element_ = element_;
    }

    // Write-only here: Security_ has no getter, so it is set but never read through this class.
    public void setSecurity_(Boolean security_) {
        this.Security_ = security_;
    }

    public String getEdition_() {
        return Edition_;
    }

    public void setEdition_(String edition_) {
        this.Edition_ = edition_;
    }

    public Boolean getWin_() {
        return Win_;
    }

    public void setWin_(Boolean win_) {
        this.Win_ = win_;
    }

    public Boolean getWeb_() {
        return Web_;
    }

    public void setWeb_(Boolean web_) {
        this.Web_ = web_;
    }

    public Boolean getPhone_() {
        return Phone_;
    }

    public void setPhone_(Boolean phone_) {
        this.Phone_ = phone_;
    }

    // AppDate_, UpdateKey_ and ID_ are set-only in this class, with no getters.
    public void setAppDate_(Datetime appDate_) {
        this.AppDate_ = appDate_;
    }

    public void setUpdateKey_(String updateKey_) {
        this.UpdateKey_ = updateKey_;
    }

    public void setID_(String iD_) {
        this.ID_ = iD_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

    public void setStatus_(MenuStatusEnum status_) {
        this.Status_ = status_;
    }

    public void setParent_(String parent_) {
        this.Parent_ = parent_;
    }

    public void setGroup_(String group_) {
        this.Group_ = group_;
    }

    public void setProcCode_(String procCode_) {
        this.ProcCode_ = procCode_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public void setModule_(String module_) {
        this.Module_ = module_;
    }

    public void setHide_(Boolean hide_) {
        this.Hide_ = hide_;
    }
}
