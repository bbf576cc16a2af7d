/*
 * Serves a company's role administration: listing its roles with per-role counts, proposing the
 * next role code, granting menus to a role, and restoring a role from its reference system role.
 * Menu grants are not stored per menu. Each menu maps to a ProcCode_, and granting sets Execute_=1
 * on the role's s_roleaccess row for that code, so menus that share a code are granted and listed
 * together. The grant methods first confirm through checkOwnRole that the role belongs to the
 * caller's CorpNo_. resetDefault makes the same corp check in its own query.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity.RoleTypeEnum;

/**
 * 企业角色
 */
@Component
public class SvrUserRolesCorp implements IService {

    /** 角色 RoleCode_ 授权的菜单 Code_、Name_：其可执行的权限代码所用的菜单 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet getRoleMenus(IHandle handle, DataRow headIn) {
        // Joins through ProcCode_, so a menu appears when the role may execute its code. Several
        // menus sharing one code all appear, and an access row with Execute_=0 hides them.
        return new ParamQuery("select m.Code_,m.Name_ from s_menus m join s_roleaccess a on a.ProcCode_=m.ProcCode_"
                + " where a.RoleCode_=? and a.Execute_=1 order by m.Code_", headIn.getString("RoleCode_")).open().setOk();
    }

    /** 授予角色 role_code_ 菜单 menu_code_ 所用的权限代码 */
    @DataValidate(value = "role_code_", name = "角色代码")
    @DataValidate(value = "menu_code_", name = "菜单代码")
    public DataSet agreeRoleMenu(IHandle handle, DataRow headIn) throws WorkingException {
        // The menu is resolved before the role check, so an unknown menu code or a menu with an
        // empty ProcCode_ is reported first. Only its ProcCode_ is needed for the grant.
        DataSet menu = new ParamQuery("select ProcCode_ from s_menus where Code_=?", headIn.getString("menu_code_")).open();
        if (menu.eof() || Utils.isEmpty(menu.getString("ProcCode_")))
            throw new WorkingException(String.format("菜单 %s 不存在", headIn.getString("menu_code_")));
        // Stops before any write if the role is not one of this corp's roles.
        checkOwnRole(handle, headIn.getString("role_code_"));
        // Upsert: a new access row starts with Execute_=1. When the insert collides with an
        // existing key, only that row's Execute_ is set back to 1 and its other flags stay as they
        // were.
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_) values (?,?,1) on duplicate key update Execute_=1",
                headIn.getString("role_code_"), menu.getString("ProcCode_")).execute();
        return new DataSet().setOk();
    }

    /**
     * 本帐套的角色及其授权菜单数 menuUsableNum、常用菜单数 menuOftenNum、可执行的权限数 roleRoleProcNum、用户数 userNum；
     * 可选条件：Code_、RoleType_、Name_、SearchText_（代码或名称包含）、Used_（使用中或已停用）
     */
    public DataSet searchAll(IHandle handle, DataRow headIn) {
        // Each role row carries four correlated counts: menus reachable through executable access
        // codes, often-used menus in s_role_menu, executable access codes, and users of this corp
        // assigned the role. Only CorpNo_ is fixed; every other condition is appended below.
        ParamQuery query = new ParamQuery("select r.*,"
                + "(select count(*) from s_menus m join s_roleaccess a on a.ProcCode_=m.ProcCode_ where a.RoleCode_=r.Code_ and a.Execute_=1) as menuUsableNum,"
                + "(select count(*) from s_role_menu o where o.RoleCode_=r.Code_) as menuOftenNum,"
                + "(select count(*) from s_roleaccess a where a.RoleCode_=r.Code_ and a.Execute_=1) as roleRoleProcNum,"
                + "(select count(*) from s_userinfo u where u.CorpNo_=r.CorpNo_ and u.RoleCode_=r.Code_) as userNum"
                + " from s_userroles r where r.CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("Code_"))
            query.add("and r.Code_=?", headIn.getString("Code_"));
        if (headIn.hasValue("RoleType_"))
            query.add("and r.RoleType_=?", headIn.getInt("RoleType_"));
        if (headIn.hasValue("Name_"))
            query.add("and r.Name_ like ?", "%" + headIn.getString("Name_").trim() + "%");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (r.Code_ like ? or r.Name_ like ?)", text, text);
        }
        // Used_ becomes a boolean that is true when it equals the 已停用 ordinal. It is matched
        // against Disable_, with null treated as 0.
        if (headIn.hasValue("Used_"))
            query.add("and ifnull(r.Disable_,0)=?", headIn.getInt("Used_") == UsedEnum.已停用.ordinal());
        DataSet dataOut = query.add("order by r.It_,r.Code_").open();
        // System_ and Disable_ are rewritten as booleans in each row, so callers receive true or
        // false rather than the stored values.
        for (DataRow row : dataOut) {
            row.setValue("System_", row.getBoolean("System_"));
            row.setValue("Disable_", row.getBoolean("Disable_"));
        }
        // Moves the cursor back to the first record after the loop, so the caller reads from the
        // start.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 系统角色 Code_、Name_ */
    public DataSet getSystemUserRolesList(IHandle handle, DataRow headIn) {
        return new ParamQuery("select Code_,Name_ from s_userroles where RoleType_=? order by Code_", RoleTypeEnum.系统角色).open().setOk();
    }

    /** 本帐套新角色的代码 maxCode（帐套代码-序号）与排序 maxIt（表头） */
    public DataSet getMaxCode(IHandle handle, DataRow headIn) {
        // Codes are read as prefix plus sequence. Example: corp 100 with codes 100-001, 100-012
        // and 100-A gives max 12 and maxCode 100-013. The highest It_ among all three plus 10
        // becomes maxIt.
        String prefix = handle.getCorpNo() + "-";
        DataSet roles = new ParamQuery("select Code_,ifnull(It_,0) as It_ from s_userroles where Code_ like ?", prefix + "%").open();
        int max = 0, maxIt = 0;
        for (DataRow row : roles) {
            String seq = row.getString("Code_").substring(prefix.length());
            // Only suffixes of one to nine digits count, which keeps parseInt inside the int
            // range. Other suffixes still take part in maxIt.
            if (seq.matches("\\d{1,9}"))
                max = Math.max(max, Integer.parseInt(seq));
            maxIt = Math.max(maxIt, row.getInt("It_"));
        }
        DataSet dataOut = new DataSet();
        // %03d pads to at least three digits. With no matching roles, max is 0, giving the prefix
        // plus 001 and maxIt 10.
        dataOut.head().setValue("maxCode", String.format("%s%03d", prefix, max + 1)).setValue("maxIt", maxIt + 10);
        return dataOut.setOk();
    }

    /**
     * 保存角色（表头 RoleCode_）在模组 Module_ 的授权菜单：授予所勾选菜单 MenuCode_ 的权限代码，收回该模组其余行业菜单独有的权限代码
     */
    public DataSet appendRoleMenu(IHandle handle, DataSet dataIn) throws WorkingException {
        // The role comes from the head; each body row contributes one checked MenuCode_.
        String roleCode = dataIn.head().getString("RoleCode_");
        if (Utils.isEmpty(roleCode))
            throw new WorkingException("角色代码不允许为空");
        checkOwnRole(handle, roleCode);
        Set<String> checked = new HashSet<>();
        for (DataRow row : dataIn)
            checked.add(row.getString("MenuCode_"));
        Set<String> granted = new HashSet<>();
        List<String> others = new ArrayList<>();
        // Only menus of the given Module_ with a non-empty ProcCode_ that belong to the corp's
        // industry are considered. Menus outside this set are neither granted nor revoked here.
        DataSet menus = new ParamQuery("select Code_,ProcCode_ from s_menus where ProcCode_>'' and Module_=? and Code_ in ("
                + "select MenuCode_ from s_menu_industry where IndustryCode_=?)", dataIn.head().getString("Module_"),
                OurInfoList.getIndustryCode(handle.getCorpNo())).open();
        // Splits the access codes: checked menus feed granted and the rest feed others.
        for (DataRow row : menus)
            (checked.contains(row.getString("Code_")) ? granted : others).add(row.getString("ProcCode_"));
        for (String procCode : granted)
            new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_) values (?,?,1) on duplicate key update Execute_=1",
                    roleCode, procCode).execute();
        // A code is revoked only if no checked menu uses it. Example: menus A and B use P1 and C
        // uses P2. Checking only A grants P1, and of others [P1, P2] just P2 gets Execute_=0.
        for (String procCode : others) {
            if (!granted.contains(procCode))
                new ParamQuery("update s_roleaccess set Execute_=0 where RoleCode_=? and ProcCode_=?", roleCode, procCode).execute();
        }
        return new DataSet().setOk();
    }

    /** 角色 RoleCode_ 的权限与常用菜单恢复为其参考的系统角色（AdminRole_，无则 StandardRole_）的设定 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet resetDefault(IHandle handle, DataRow headIn) throws WorkingException {
        String roleCode = headIn.getString("RoleCode_");
        // The reference is AdminRole_, or StandardRole_ when AdminRole_ is null or empty. The
        // CorpNo_ condition limits the reset to this corp's roles.
        DataSet role = new ParamQuery("select ifnull(nullif(AdminRole_,''),StandardRole_) as Refer_ from s_userroles where Code_=? and CorpNo_=?",
                roleCode, handle.getCorpNo()).open();
        if (role.eof())
            throw new WorkingException("%s 角色代码不存在", roleCode);
        String refer = role.getString("Refer_");
        // A role referring to itself is refused, since its rows would be deleted before being
        // copied from itself and would end up empty.
        if (Utils.isEmpty(refer) || refer.equals(roleCode))
            throw new WorkingException("角色 %s 没有可参考的角色", roleCode);
        // Access rows are replaced wholesale: this role's rows are deleted, then every permission
        // flag is copied from the reference.
        new ParamQuery("delete from s_roleaccess where RoleCode_=?", roleCode).execute();
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_,Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_)"
                + " select ?,ProcCode_,Execute_,Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_ from s_roleaccess where RoleCode_=?",
                roleCode, refer).execute();
        // Often-used menus are replaced the same way, with the copies stamped as created and
        // updated by the current user at the current time.
        new ParamQuery("delete from s_role_menu where RoleCode_=?", roleCode).execute();
        new ParamQuery("insert into s_role_menu (RoleCode_,MenuCode_,Name_,FormNo_,It_,UpdateUser_,UpdateDate_,AppUser_,AppDate_)"
                + " select ?,MenuCode_,Name_,FormNo_,It_,?,now(),?,now() from s_role_menu where RoleCode_=?", roleCode,
                handle.getUserCode(), handle.getUserCode(), refer).execute();
        return new DataSet().setOk();
    }

    /** 角色 roleCode 须属于本帐套 */
    static void checkOwnRole(IHandle handle, String roleCode) throws WorkingException {
        // Shared by agreeRoleMenu and appendRoleMenu. A role code that exists only under another
        // corp is treated as not existing.
        if (new ParamQuery("select Code_ from s_userroles where Code_=? and CorpNo_=?", roleCode, handle.getCorpNo()).open().eof())
            throw new WorkingException(String.format("%s 角色代码不存在", roleCode));
    }
}
