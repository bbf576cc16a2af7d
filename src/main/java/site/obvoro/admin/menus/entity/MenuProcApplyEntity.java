/*
 * Declares only the table name and the application states; it maps no columns or fields.
 */
package site.obvoro.admin.menus.entity;

/**
 * 菜单权限申请（表 s_menu_proc_apply）：用户申请某菜单及其各动作，管理员同意后授予其自定义角色
 */
public class MenuProcApplyEntity {
    /** 表名 */
    public static final String TABLE = "s_menu_proc_apply";

    /** 申请状态，存其序号 */
    public enum ApplyStatusEnum {
        申请中,
        已同意,
        已拒绝,
        已撤销;
    }
}
