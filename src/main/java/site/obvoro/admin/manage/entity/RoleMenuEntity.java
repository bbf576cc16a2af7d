/*
 * Maps the s_role_menu table, where each row links a role code to a menu code. A row also holds
 * the menu's display name, a form number and an ordering value. A role can hold each menu only
 * once, because the pair (RoleCode_, MenuCode_) has a unique index. The base class is keyed by
 * UID_. The nested subclass keeps the same table and columns but is keyed by that unique pair, so
 * the same row can be addressed either way. The insert and update hooks stamp the creator and
 * updater columns from the handle.
 */
package site.obvoro.admin.manage.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = {"UID_"})
@Table(name = RoleMenuEntity.Table,
        indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true),
                @Index(name = "Index1_", columnList = "RoleCode_,MenuCode_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("首页菜单")
public class RoleMenuEntity extends CustomEntity {
    // Referenced by @Table; the constant is named Table.
    public static final String Table = "s_role_menu";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "角色代码", length = 30, nullable = false)
    private String RoleCode_;
    @Column(name = "菜单代码", length = 50, nullable = false)
    private String MenuCode_;
    @Column(name = "菜单名", length = 20, nullable = false)
    private String Name_;
    // @Describe sets its default to "0".
    @Column(name = "菜单编号", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer FormNo_;
    // The column is labelled 序, meaning sequence.
    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    // UpdateUser_, UpdateDate_, AppUser_ and AppDate_ are filled only by the hooks below.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Leaves every field null.
    public RoleMenuEntity() {

    }

    // Sets the five business fields only. UID_ is left to generation, and the audit fields are
    // left to onInsertPost.
    public RoleMenuEntity(String roleCode, String name, String menuCode, Integer formNo, Integer it) {
        this.RoleCode_ = roleCode;
        this.Name_ = name;
        this.MenuCode_ = menuCode;
        this.FormNo_ = formNo;
        this.It_ = it;
    }

    // Calls the parent hook first, then sets the creator and updater to the handle's user. Each
    // time comes from its own new Datetime().
    @Override
    public void onInsertPost(IHandle ih) {
        super.onInsertPost(ih);
        this.setAppUser_(ih.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(ih.getUserCode());
    }

    // Only the updater and update time change; AppUser_ and AppDate_ keep their insert values.
    @Override
    public void onUpdatePost(IHandle ih) {
        super.onUpdatePost(ih);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(ih.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getRoleCode_() {
        return RoleCode_;
    }

    public void setRoleCode_(String roleCode_) {
        RoleCode_ = roleCode_;
    }

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String menuCode_) {
        MenuCode_ = menuCode_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public Integer getFormNo_() {
        return FormNo_;
    }

    public void setFormNo_(Integer formNo_) {
        FormNo_ = formNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    // Same columns and table as RoleMenuEntity, but keyed by RoleCode_ and MenuCode_, matching the
    // unique index Index1_.
    @EntityKey(fields = {"RoleCode_", "MenuCode_"})
    public static class UK_RoleCode_MenuCode extends RoleMenuEntity {

    }

}
