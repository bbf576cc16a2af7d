/*
 * Presents a user's menu permissions through the role menu permission logic of
 * SvrRoleMenuBlacklist, with the user code used as the role code. Reads come from the
 * UserMenusRefusalEntity table filtered by role_code_, and saves go through the blacklist
 * instance. Action flags are turned into booleans for the client.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.UserMenusRefusalEntity;
import site.obvoro.common.core.ParamQuery;

/**
 * 用户菜单的权限设定：用户的自定义角色代码即其帐号 user_code_，设定存于角色菜单的权限设定（SvrRoleMenuBlacklist）
 */
@Component
public class SvrUserMenuRefusal implements IService {
    /**
     * The action columns of s_roleaccess, used both in the select list and, split on commas, as
     * field names.
     */
    private static final String ACTIONS = "Execute_,Append_,Modify_,Delete_,Final_,Cancel_,Recycle_,Print_,Output_";
    /**
     * One delegate instance held by this service, used by save and searchWithSameProc.
     */
    private final SvrRoleMenuBlacklist blacklist = new SvrRoleMenuBlacklist();

    /** 用户 user_code_ 已设定的各菜单 menu_code_ 可用的动作 */
    @DataValidate(value = "user_code_", name = "用户帐号")
    public DataSet search(IHandle handle, DataRow headIn) {
        // The columns come from the fieldsMap keys, so the select and the boolean conversion loop
        // use the same list.
        DataSet dataOut = new ParamQuery("select menu_code_," + String.join(",", UserMenusRefusalEntity.fieldsMap.keySet()) + " from "
                + UserMenusRefusalEntity.TABLE + " where role_code_=?", headIn.getString("user_code_")).open();
        for (DataRow row : dataOut)
            for (String field : UserMenusRefusalEntity.fieldsMap.keySet())
                row.setValue(field, row.getBoolean(field));
        return dataOut.setOk();
    }

    /** 保存用户（表头 user_code_）各菜单 menu_code_ 可用的动作 */
    public DataSet save(IHandle handle, DataSet dataIn) {
        // The user code is copied into role_code_ before the call, because the blacklist service
        // works by role code.
        dataIn.head().setValue("role_code_", dataIn.head().getString("user_code_"));
        return blacklist.save(handle, dataIn);
    }

    /** 用权限代码 proc_code_ 的各菜单（含菜单类型 order_type_）及用户 user_code_ 在其中可用的各动作 */
    @DataValidate(value = "user_code_", name = "用户帐号")
    @DataValidate(value = "proc_code_", name = "权限代码")
    public DataSet searchWithSameProc(IHandle handle, DataRow headIn) {
        DataSet dataOut = blacklist.searchWithSameProc(handle,
                DataRow.of("role_code_", headIn.getString("user_code_"), "proc_code_", headIn.getString("proc_code_")));
        // Each returned row costs one extra query, to look up the menu's OrderType_.
        for (DataRow row : dataOut)
            row.setValue("order_type_", new ParamQuery("select OrderType_ from s_menus where Code_=?", row.getString("menu_code_"))
                    .open().getInt("OrderType_"));
        return dataOut;
    }

    /** 角色 RoleCode_ 的各权限代码 ProcCode_ 及其授权的各动作 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet searchUserRoleProc(IHandle handle, DataRow headIn) {
        // The flags are read directly from s_roleaccess for the given role.
        DataSet dataOut = new ParamQuery("select ProcCode_," + ACTIONS + " from s_roleaccess where RoleCode_=?",
                headIn.getString("RoleCode_")).open();
        for (DataRow row : dataOut)
            for (String field : ACTIONS.split(","))
                row.setValue(field, row.getBoolean(field));
        return dataOut.setOk();
    }
}
