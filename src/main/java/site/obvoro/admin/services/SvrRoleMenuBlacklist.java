/*
 * Reads and writes per-role, per-menu action flags in RoleMenuBlacklistEntity.TABLE; the flag
 * columns are the keys of RoleMenuBlacklistEntity.fieldsMap. searchWithSameProc joins the menus of
 * one proc code with the role's stored flags, and a missing row or null flag reads as allowed.
 * modify wraps one row into a DataSet and hands it to save, which rewrites the whole row for each
 * menu.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.RoleMenuBlacklistEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 角色菜单的权限设定
 */
@Component
public class SvrRoleMenuBlacklist implements IService {

    /**
     * 用权限代码 proc_code_ 的各菜单（form_no_、module_name_、menu_name_、menu_code_）及角色 role_code_ 在其中可用的各动作
     */
    @DataValidate(value = "role_code_", name = "角色代码")
    @DataValidate(value = "proc_code_", name = "权限代码")
    public DataSet searchWithSameProc(IHandle handle, DataRow headIn) {
        // Each flag becomes ",ifnull(b.f,1)=1 as f". A stored 0 yields false, while a stored 1, a
        // null or no row at all yields true.
        StringBuilder fields = new StringBuilder();
        for (String field : RoleMenuBlacklistEntity.fieldsMap.keySet())
            fields.append(String.format(",ifnull(b.%s,1)=1 as %s", field, field));
        // The role condition is in the ON clause, so menus with no stored flags still appear. The
        // parent join gives the module name, or '' for a menu without a parent.
        DataSet dataOut = new ParamQuery("select m.FormNo_ as form_no_,ifnull(p.Name_,'') as module_name_,m.Name_ as menu_name_,"
                + "m.Code_ as menu_code_" + fields + " from s_menus m left join s_menus p on p.Code_=m.Parent_ left join "
                + RoleMenuBlacklistEntity.TABLE + " b on b.menu_code_=m.Code_ and b.role_code_=? where m.ProcCode_=? order by m.Code_",
                headIn.getString("role_code_"), headIn.getString("proc_code_")).open();
        // The comparisons come back as numbers; this turns each flag into a boolean for the
        // caller.
        for (DataRow row : dataOut)
            for (String field : RoleMenuBlacklistEntity.fieldsMap.keySet())
                row.setValue(field, row.getBoolean(field));
        return dataOut.setOk();
    }

    /** 保存角色 role_code_ 在菜单 menu_code_ 可用的各动作 */
    @DataValidate(value = "role_code_", name = "角色代码")
    @DataValidate(value = "menu_code_", name = "菜单代码")
    public DataSet modify(IHandle handle, DataRow headIn) {
        // save reads the role from the head and each menu from the rows, so headIn is split into
        // both: the role code in the head and all its values in one row.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("role_code_", headIn.getString("role_code_"));
        dataIn.append().current().copyValues(headIn);
        return save(handle, dataIn);
    }

    /** 保存角色（表头 role_code_）各菜单 menu_code_ 可用的动作，未传的动作为不可用 */
    public DataSet save(IHandle handle, DataSet dataIn) {
        String roleCode = dataIn.head().getString("role_code_");
        List<String> fields = new ArrayList<>(RoleMenuBlacklistEntity.fieldsMap.keySet());
        for (DataRow row : dataIn) {
            // The values follow the column order: role, menu, then each flag in the same list
            // order used to build the SQL.
            List<Object> values = new ArrayList<>(List.of(roleCode, row.getString("menu_code_")));
            for (String field : fields)
                values.add(row.getBoolean(field));
            // replace into removes any row that clashes on a unique key and inserts the new one,
            // so every flag of that menu is rewritten. An empty dataIn writes nothing.
            new ParamQuery(String.format("replace into %s (role_code_,menu_code_,%s) values (?,?%s)", RoleMenuBlacklistEntity.TABLE,
                    String.join(",", fields), ",?".repeat(fields.size())), values.toArray()).execute();
        }
        return new DataSet().setOk();
    }
}
