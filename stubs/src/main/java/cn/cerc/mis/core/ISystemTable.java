// Replacement of the cn.cerc web framework's interface of the same name: the names of the system
// tables (a bean of the program implements it).
package cn.cerc.mis.core;

public interface ISystemTable {

    /** 帐套资料 */
    String getBookInfo();

    /** 用户资料 */
    String getUserInfo();

    /** 角色 */
    String getUserRoles();

    /** 角色权限：RoleCode_ 与 ProcCode_，Execute_ 为 1 时授予 */
    String getRoleAccess();

    /** 系统菜单：每个表单一行，Code_ 为表单代码 */
    String getAppMenus();

    /** 登录令牌：Token_ 对应帐套、用户与设备 */
    String getCurrentUser();
}
