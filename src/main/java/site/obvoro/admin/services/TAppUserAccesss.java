/*
 * Manages per-user permissions through a personal role whose code equals the user's account code.
 * UpdateToDiy switches a user to such a role by copying the grants of the current role, and
 * UpdateToDefault points the user back to a shared role and removes the personal one. copyAccount
 * and Save rewrite a personal role's grants. GetProcList, downloadByProc and getUserByAccess read
 * grants back as booleans. The private user lookup, limited to the caller's account, guards most
 * of these calls and throws for an unknown account.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity.RoleTypeEnum;

/**
 * 用户的功能权限：自定义角色的代码即用户帐号，其权限复制自参考的标准角色后可单独修改
 */
@Component
public class TAppUserAccesss implements IService {
    /** 权限的各动作栏位 */
    private static final String FLAGS = "Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_";

    /** 用户 UserCode_ 改用自定义角色：复制其当前角色的权限；已是自定义角色时不变 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet UpdateToDiy(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.getString("UserCode_");
        DataSet user = user(handle, userCode);
        // A user who already has a personal role is left alone. Copying the role onto itself would
        // first delete its grants and then copy from the now empty set.
        if (user.getBoolean("DiyRole_"))
            return new DataSet().setOk();
        String roleCode = user.getString("RoleCode_");
        // Clears any leftover grants under the user's code, so after the copy only the former
        // role's grants remain.
        new ParamQuery("delete from s_roleaccess where RoleCode_=?", userCode).execute();
        // replace into creates or overwrites the personal role and records the former role as
        // StandardRole_.
        new ParamQuery("replace into s_userroles (CorpNo_,Code_,Name_,StandardRole_,RoleType_) values (?,?,?,?,?)",
                handle.getCorpNo(), userCode, user.getString("Name_"), roleCode, RoleTypeEnum.用户角色.ordinal()).execute();
        // Copies Execute_ and the eight FLAGS columns of every grant from the former role to the
        // personal role.
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_," + FLAGS + ") select ?,ProcCode_,Execute_," + FLAGS
                + " from s_roleaccess where RoleCode_=?", userCode, roleCode).execute();
        // This runs last, so if any step above throws, the user still points at the former role.
        new ParamQuery("update s_userinfo set RoleCode_=?,DiyRole_=1 where Code_=?", userCode, userCode).execute();
        return new DataSet().setOk();
    }

    /** 用户 UserCode_ 改用角色 RoleCode_ 的默认权限，并删除其自定义角色 */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet UpdateToDefault(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.getString("UserCode_");
        String roleCode = headIn.getString("RoleCode_");
        // Only checks that the user exists in the caller's account; the result is not used.
        user(handle, userCode);
        if (new ParamQuery("select Code_ from s_userroles where Code_=?", roleCode).open().eof())
            throw new WorkingException(String.format("角色 %s 不存在", roleCode));
        new ParamQuery("update s_userinfo set RoleCode_=?,DiyRole_=0 where Code_=?", roleCode, userCode).execute();
        // When the chosen role is the user's own personal role, deleting it would remove the role
        // just assigned, so the cleanup is skipped.
        if (!roleCode.equals(userCode)) {
            new ParamQuery("delete from s_roleaccess where RoleCode_=?", userCode).execute();
            new ParamQuery("delete from s_userroles where Code_=?", userCode).execute();
        }
        return new DataSet().setOk();
    }

    /** 把帐号 source_user_ 的权限复制给已启用自定义角色的帐号 target_user_ */
    @DataValidate(value = "target_user_", name = "目标帐号")
    @DataValidate(value = "source_user_", name = "来源帐号")
    public DataSet copyAccount(IHandle handle, DataRow headIn) throws WorkingException {
        String target = headIn.getString("target_user_");
        DataSet source = user(handle, headIn.getString("source_user_"));
        // The target must already have a personal role, so the grants are written under the
        // target's own code.
        if (!user(handle, target).getBoolean("DiyRole_"))
            throw new WorkingException(String.format("%s 尚未启用自定义角色", target));
        // If the source already uses the target's personal role, deleting and copying would empty
        // it, so the call returns without changes.
        if (target.equals(source.getString("RoleCode_")))
            return new DataSet().setOk();
        // The target's old grants are removed first, so the result is an exact copy of the source
        // role's grants.
        new ParamQuery("delete from s_roleaccess where RoleCode_=?", target).execute();
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_," + FLAGS + ") select ?,ProcCode_,Execute_," + FLAGS
                + " from s_roleaccess where RoleCode_=?", target, source.getString("RoleCode_")).execute();
        return new DataSet().setOk();
    }

    /**
     * 全部权限代码 Code_、Name_、Group_ 及用户 UserCode_ 的角色对其的授权 Execute_ 与各动作，Menus 为用其权限的菜单名称
     */
    @DataValidate(value = "UserCode_", name = "用户帐号")
    public DataSet GetProcList(IHandle handle, DataRow headIn) throws WorkingException {
        String roleCode = user(handle, headIn.getString("UserCode_")).getString("RoleCode_");
        // The left join keeps every SysProc code even without a grant. ifnull(...,0)=1 turns a
        // missing or zero value into 0 and a 1 into 1. Menus joins the menu names ordered by menu
        // code, or is empty when no menu uses the code.
        DataSet dataOut = new ParamQuery("select p.Code_,p.Name_,p.Group_,ifnull(a.Execute_,0)=1 as Execute_,"
                + "ifnull(a.Append_,0)=1 as Append_,ifnull(a.Modify_,0)=1 as Modify_,ifnull(a.Delete_,0)=1 as Delete_,"
                + "ifnull(a.Final_,0)=1 as Final_,ifnull(a.Cancel_,0)=1 as Cancel_,ifnull(a.Recycle_,0)=1 as Recycle_,"
                + "ifnull(a.Print_,0)=1 as Print_,ifnull(a.Output_,0)=1 as Output_,"
                + "ifnull((select group_concat(m.Name_ order by m.Code_) from s_menus m where m.ProcCode_=p.Code_),'') as Menus"
                + " from SysProc p left join s_roleaccess a on a.ProcCode_=p.Code_ and a.RoleCode_=? order by p.Group_,p.Code_",
                roleCode).open();
        for (DataRow row : dataOut)
            for (String field : ("Execute_," + FLAGS).split(","))
                row.setValue(field, row.getInt(field) == 1);
        return dataOut.setOk();
    }

    /** 保存用户（表头 UserCode_，须已启用自定义角色）各权限代码 Code_ 的授权 Execute_ 与各动作 */
    public DataSet Save(IHandle handle, DataSet dataIn) throws WorkingException {
        String userCode = dataIn.head().getString("UserCode_");
        if (!user(handle, userCode).getBoolean("DiyRole_"))
            throw new WorkingException(String.format("%s 尚未启用自定义角色", userCode));
        for (DataRow row : dataIn) {
            // Each row rewrites the whole grant for one code with replace into. Codes not in
            // dataIn keep their current grants.
            new ParamQuery("replace into s_roleaccess (RoleCode_,ProcCode_,Execute_," + FLAGS + ") values (?,?,?,?,?,?,?,?,?,?,?)",
                    userCode, row.getString("Code_"), row.getBoolean("Execute_") ? 1 : 0, row.getBoolean("Append_"),
                    row.getBoolean("Modify_"), row.getBoolean("Delete_"), row.getBoolean("Final_"), row.getBoolean("Cancel_"),
                    row.getBoolean("Recycle_"), row.getBoolean("Print_"), row.getBoolean("Output_")).execute();
        }
        return new DataSet().setOk();
    }

    /** 角色 RoleCode_ 对权限代码 ProcCode_ 的授权 Execute_ 与各动作（一笔，未授权时皆为 false） */
    @DataValidate(value = "ProcCode_", name = "权限代码")
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet downloadByProc(IHandle handle, DataRow headIn) {
        DataSet access = new ParamQuery("select Execute_," + FLAGS + " from s_roleaccess where RoleCode_=? and ProcCode_=?",
                headIn.getString("RoleCode_"), headIn.getString("ProcCode_")).open();
        DataSet dataOut = new DataSet();
        // Exactly one record is always returned; when there is no grant, every field is false.
        dataOut.append();
        for (String field : ("Execute_," + FLAGS).split(","))
            dataOut.setValue(field, !access.eof() && access.getInt(field) == 1);
        return dataOut.setOk();
    }

    /** 帐套 CorpNo_ 中可用权限代码 ProcCode_ 的用户（超级管理员或其角色已授权）及其各动作 */
    @DataValidate(value = "CorpNo_", name = "帐套代码")
    @DataValidate(value = "ProcCode_", name = "权限代码")
    public DataSet getUserByAccess(IHandle handle, DataRow headIn) {
        // The regex wraps each flag: "Append_,Modify_" becomes "ifnull(a.Append_,0) as
        // Append_,ifnull(a.Modify_,0) as Modify_". The join matches only grants with Execute_=1,
        // and superusers are listed even without a grant, with all action fields 0. Only enabled
        // users in the given account are returned.
        DataSet dataOut = new ParamQuery("select u.Code_,u.Name_,u.SuperUser_," + FLAGS.replaceAll("(\\w+_)", "ifnull(a.$1,0) as $1")
                + " from s_userinfo u left join s_roleaccess a on a.RoleCode_=u.RoleCode_ and a.ProcCode_=? and a.Execute_=1"
                + " where u.CorpNo_=? and u.Enabled_=1 and (u.SuperUser_=1 or a.UID_ is not null) order by u.Code_",
                headIn.getString("ProcCode_"), headIn.getString("CorpNo_")).open();
        for (DataRow row : dataOut)
            for (String field : ("SuperUser_," + FLAGS).split(","))
                row.setValue(field, row.getBoolean(field));
        return dataOut.setOk();
    }

    /** 本帐套帐号 userCode 的 Name_、RoleCode_、DiyRole_ */
    private static DataSet user(IHandle handle, String userCode) throws WorkingException {
        // Limited to the caller's account, so an account code from another account counts as
        // missing.
        DataSet user = new ParamQuery("select Name_,RoleCode_,DiyRole_ from s_userinfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), userCode).open();
        if (user.eof())
            throw new WorkingException(String.format("用户帐号 %s 不存在", userCode));
        return user;
    }
}
