/*
 * Maintains each role's often-used menus in s_role_menu, ordered by It_. searchRoleOftenMenu lists
 * them. appendRoleOftenMenu brings one module's entries in line with the submitted menu codes.
 * modifyRoleOftenMenu changes one entry's It_. resetRoleMenu removes all of a role's entries.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 角色的常用菜单（表 s_role_menu）
 */
@Component
public class SvrSystemMenu implements IService {

    /** 角色 RoleCode_ 的常用菜单 MenuCode_、Name_、It_，按次序 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet searchRoleOftenMenu(IHandle handle, DataRow headIn) {
        // UID_ breaks ties between entries with equal It_.
        return new ParamQuery("select MenuCode_,Name_,It_ from s_role_menu where RoleCode_=? order by It_,UID_",
                headIn.getString("RoleCode_")).open().setOk();
    }

    /** 保存角色（表头 RoleCode_）在模组 Module_ 的常用菜单为各笔 MenuCode_：新的排在最后，未勾选的移除 */
    public DataSet appendRoleOftenMenu(IHandle handle, DataSet dataIn) throws WorkingException {
        String roleCode = dataIn.head().getString("RoleCode_");
        // The role code comes from the dataset head, so it is checked here; an empty code throws
        // before any change.
        if (Utils.isEmpty(roleCode))
            throw new WorkingException("角色代码不允许为空");
        // Duplicate submitted codes collapse into one entry.
        Set<String> menus = new HashSet<>();
        for (DataRow row : dataIn)
            menus.add(row.getString("MenuCode_"));
        // Only entries whose menu belongs to the head's Module_ are compared, so other modules'
        // entries stay untouched.
        DataSet often = new ParamQuery("select r.MenuCode_ from s_role_menu r join s_menus m on m.Code_=r.MenuCode_"
                + " where r.RoleCode_=? and m.Module_=?", roleCode, dataIn.head().getString("Module_")).open();
        for (DataRow row : often) {
            // remove is true for codes that are kept, leaving only new codes in the set. For
            // example, existing {A,B} and submitted {B,C}: A is deleted, B is kept and C is
            // inserted.
            if (!menus.remove(row.getString("MenuCode_")))
                new ParamQuery("delete from s_role_menu where RoleCode_=? and MenuCode_=?", roleCode, row.getString("MenuCode_")).execute();
        }
        // The maximum is taken over all the role's entries, not just this module, and is 0 when
        // there are none.
        int it = new ParamQuery("select ifnull(max(It_),0) as It_ from s_role_menu where RoleCode_=?", roleCode).open().getInt("It_");
        for (String menuCode : menus) {
            // Each new menu goes 10 past the previous one, e.g. a maximum of 30 gives 40 and 50.
            // HashSet order decides which new menu gets which number.
            it += 10;
            // The name and form number are copied from s_menus, with the name cut to 20
            // characters. A code missing from s_menus inserts nothing, and insert ignore skips a
            // duplicate; It_ still advances.
            new ParamQuery("insert ignore into s_role_menu (RoleCode_,MenuCode_,Name_,FormNo_,It_,UpdateUser_,UpdateDate_,AppUser_,AppDate_)"
                    + " select ?,Code_,left(Name_,20),FormNo_,?,?,now(),?,now() from s_menus where Code_=?", roleCode, it,
                    handle.getUserCode(), handle.getUserCode(), menuCode).execute();
        }
        return new DataSet().setOk();
    }

    /** 角色 RoleCode_ 常用菜单 MenuCode_ 的次序改为 It_ */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    @DataValidate(value = "MenuCode_", name = "菜单代码")
    public DataSet modifyRoleOftenMenu(IHandle handle, DataRow headIn) throws WorkingException {
        // A zero update count means the role has no such entry, and that raises an error naming
        // both codes.
        if (new ParamQuery("update s_role_menu set It_=?,UpdateUser_=?,UpdateDate_=now() where RoleCode_=? and MenuCode_=?",
                headIn.getInt("It_"), handle.getUserCode(), headIn.getString("RoleCode_"), headIn.getString("MenuCode_")).execute() == 0)
            throw new WorkingException("角色 %s 没有常用菜单 %s", headIn.getString("RoleCode_"), headIn.getString("MenuCode_"));
        return new DataSet().setOk();
    }

    /** 清除角色 RoleCode_ 的常用菜单 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet resetRoleMenu(IHandle handle, DataRow headIn) {
        // Deletes the role's entries in every module.
        new ParamQuery("delete from s_role_menu where RoleCode_=?", headIn.getString("RoleCode_")).execute();
        return new DataSet().setOk();
    }
}
