/*
 * Merges roles by first checking that the new role and each source role belong to the session's
 * account set. It then replaces the new role's access rows and menu rows with the union of those
 * of the source roles. Every check runs before any delete.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 合并角色：新角色取得各原角色权限的合集与常用菜单的合集
 */
@Component
public class SvrUserRolesCopy implements IService {
    /**
     * Used both as the column list of the insert and, wrapped in max(), as the aggregated values.
     */
    private static final String FLAGS = "Execute_,Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_";

    /** 把角色 RoleCodes_（逗号分隔）的权限与常用菜单合并给角色 NewRoleCode_，各角色须属于本帐套 */
    @DataValidate(value = "RoleCodes_", name = "原角色代码")
    @DataValidate(value = "NewRoleCode_", name = "新角色代码")
    public DataSet execute(IHandle handle, DataRow headIn) throws WorkingException {
        String newRole = headIn.getString("NewRoleCode_");
        List<String> roles = Arrays.asList(headIn.getString("RoleCodes_").split(","));
        // The new role and every source role are checked before anything is deleted.
        SvrUserRolesCorp.checkOwnRole(handle, newRole);
        for (String role : roles)
            SvrUserRolesCorp.checkOwnRole(handle, role);
        // One placeholder per source role; for example, "A,B" gives "?,?".
        String in = String.join(",", Collections.nCopies(roles.size(), "?"));
        // The new role's existing rows are deleted first, so the result is the union of the
        // sources alone rather than mixed with old grants.
        new ParamQuery("delete from s_roleaccess where RoleCode_=?", newRole).execute();
        // The regex turns each flag into max(flag), so per ProcCode_ a permission granted by any
        // source role is kept; add("", ...) appends the role codes as parameters after newRole, in
        // the order of the placeholders.
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_," + FLAGS + ") select ?,ProcCode_,"
                + FLAGS.replaceAll("(\\w+_)", "max($1)") + " from s_roleaccess where RoleCode_ in (" + in + ") group by ProcCode_",
                newRole).add("", roles.toArray()).execute();
        new ParamQuery("delete from s_role_menu where RoleCode_=?", newRole).execute();
        // Menus are merged per MenuCode_, keeping the largest Name_ and FormNo_ and the smallest
        // It_, with the current user recorded as both creator and updater.
        new ParamQuery("insert into s_role_menu (RoleCode_,MenuCode_,Name_,FormNo_,It_,UpdateUser_,UpdateDate_,AppUser_,AppDate_)"
                + " select ?,MenuCode_,max(Name_),max(FormNo_),min(It_),?,now(),?,now() from s_role_menu where RoleCode_ in (" + in
                + ") group by MenuCode_", newRole, handle.getUserCode(), handle.getUserCode()).add("", roles.toArray()).execute();
        return new DataSet().setOk();
    }
}
