/*
 * Reads and edits role permissions in s_roleaccess, where a row grants one role a set of action
 * flags on one permission code from SysProc. The action columns are listed once in ACTIONS and
 * expanded into each query, so the read methods and modifyProc use the same column order. The read
 * methods return the flags through booleans, which turns the stored numbers into true or false.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 用户角色
 */
@Component
public class TAppUserRoles implements IService {
    /** 权限的各动作栏位 */
    private static final String ACTIONS = "Execute_,Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_";

    /** 行业 Industry_ 可用的菜单：行业授权（s_menu_industry）且使用中的各菜单 */
    public DataSet getIndustryMenus(IHandle handle, DataRow headIn) {
        // Only menus with a permission code that are mapped to the requested industry are read.
        DataSet dataOut = new ParamQuery("select s.Code_,s.Name_,s.Module_,s.Group_,s.It_,s.OrderType_,s.Hide_,s.Remark_"
                + " from s_menus s join s_menu_industry m on m.MenuCode_=s.Code_ and m.IndustryCode_=?"
                + " where s.ProcCode_ is not null order by s.Code_", headIn.getString("Industry_")).open();
        // Menus that MenuList marks as forbidden are removed afterwards, and the cursor is reset.
        dataOut.records().removeIf(row -> MenuList.create().isForbid(row.getString("Code_")));
        dataOut.first();
        return dataOut.setOk();
    }

    /** 全部权限代码 ProcCode_、Name_、Group_，用其的菜单数 menu_num_ 及角色 RoleCode_ 对其授权的各动作 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet getRoleProcList(IHandle handle, DataRow headIn) {
        // Each action name becomes ifnull(a.X,0) as X, e.g. ifnull(a.Execute_,0) as Execute_; the
        // left join keeps every permission code even when the role has no grant, so its actions
        // read 0.
        DataSet dataOut = new ParamQuery("select p.Code_ as ProcCode_,p.Name_,p.Group_,"
                + "(select count(*) from s_menus m where m.ProcCode_=p.Code_) as menu_num_,"
                + ACTIONS.replaceAll("(\\w+_)", "ifnull(a.$1,0) as $1") + " from SysProc p"
                + " left join s_roleaccess a on a.ProcCode_=p.Code_ and a.RoleCode_=? order by p.Group_,p.Code_",
                headIn.getString("RoleCode_")).open();
        return booleans(dataOut).setOk();
    }

    /** 角色 RoleCode_ 对权限代码 ProcCode_ 授权的各动作（一笔，未授权时皆为 false） */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    @DataValidate(value = "ProcCode_", name = "权限代码")
    public DataSet getRoleProc(IHandle handle, DataRow headIn) throws WorkingException {
        String procCode = headIn.getString("ProcCode_");
        // An unknown permission code is rejected before the grant is read.
        if (new ParamQuery("select Code_ from SysProc where Code_=?", procCode).open().eof())
            throw new WorkingException("权限代码 %s 不存在", procCode);
        // The aggregate without group by always yields one row, so a missing grant comes back as
        // all zeros with the requested codes echoed.
        DataSet dataOut = new ParamQuery("select ? as RoleCode_,? as ProcCode_,"
                + ACTIONS.replaceAll("(\\w+_)", "ifnull(max(a.$1),0) as $1") + " from s_roleaccess a where a.RoleCode_=? and a.ProcCode_=?",
                headIn.getString("RoleCode_"), procCode, headIn.getString("RoleCode_"), procCode).open();
        return booleans(dataOut).setOk();
    }

    /** 保存角色 RoleCode_ 对权限代码 ProcCode_ 授权的各动作：Execute_ 为 false 时收回此权限 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    @DataValidate(value = "ProcCode_", name = "权限代码")
    public DataSet modifyProc(IHandle handle, DataRow headIn) {
        String[] fields = ACTIONS.split(",");
        // Holds the role, the permission code and then one 1 or 0 per action in ACTIONS order;
        // with nine actions the statement has eleven placeholders.
        Object[] values = new Object[fields.length + 2];
        values[0] = headIn.getString("RoleCode_");
        values[1] = headIn.getString("ProcCode_");
        for (int i = 0; i < fields.length; i++)
            values[i + 2] = headIn.getBoolean(fields[i]) ? 1 : 0;
        // The whole row of flags is written at once; an Execute_ of 0 keeps the role out of
        // getUserRoles, which lists only Execute_=1.
        new ParamQuery("replace into s_roleaccess (RoleCode_,ProcCode_," + ACTIONS + ") values (?,?" + ",?".repeat(fields.length) + ")",
                values).execute();
        return new DataSet().setOk();
    }

    /** 授予权限代码 ProcCode_ 的各角色：IndustryCode_、RoleType_、RoleCode_、Name_、Disable_、Remark_ */
    @DataValidate(value = "ProcCode_", name = "权限代码")
    public DataSet getUserRoles(IHandle handle, DataRow headIn) {
        // Only grants with Execute_ set count.
        return new ParamQuery("select r.IndustryCode_,r.RoleType_,a.RoleCode_,r.Name_,r.Disable_,r.Remark_ from s_roleaccess a"
                + " join s_userroles r on r.Code_=a.RoleCode_ where a.ProcCode_=? and a.Execute_=1 order by r.IndustryCode_,a.RoleCode_",
                headIn.getString("ProcCode_")).open().setOk();
    }

    /**
     * A stored 1 becomes true and any other value false; the cursor is then moved back to the
     * first record.
     */
    private static DataSet booleans(DataSet dataSet) {
        for (DataRow row : dataSet)
            for (String field : ACTIONS.split(","))
                row.setValue(field, row.getInt(field) == 1);
        dataSet.first();
        return dataSet;
    }
}
