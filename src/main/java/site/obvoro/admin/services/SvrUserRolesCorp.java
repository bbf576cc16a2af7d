package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 企业角色
 */
@Component
public class SvrUserRolesCorp implements IService {

    /** 角色 RoleCode_ 授权的菜单 Code_、Name_：其可执行的权限代码所用的菜单 */
    @DataValidate(value = "RoleCode_", name = "角色代码")
    public DataSet getRoleMenus(IHandle handle, DataRow headIn) {
        return new ParamQuery("select m.Code_,m.Name_ from s_menus m join s_roleaccess a on a.ProcCode_=m.ProcCode_"
                + " where a.RoleCode_=? and a.Execute_=1 order by m.Code_", headIn.getString("RoleCode_")).open().setOk();
    }

    /** 授予角色 role_code_ 菜单 menu_code_ 所用的权限代码 */
    @DataValidate(value = "role_code_", name = "角色代码")
    @DataValidate(value = "menu_code_", name = "菜单代码")
    public DataSet agreeRoleMenu(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet menu = new ParamQuery("select ProcCode_ from s_menus where Code_=?", headIn.getString("menu_code_")).open();
        if (menu.eof() || Utils.isEmpty(menu.getString("ProcCode_")))
            throw new WorkingException(String.format("菜单 %s 不存在", headIn.getString("menu_code_")));
        new ParamQuery("insert into s_roleaccess (RoleCode_,ProcCode_,Execute_) values (?,?,1) on duplicate key update Execute_=1",
                headIn.getString("role_code_"), menu.getString("ProcCode_")).execute();
        return new DataSet().setOk();
    }
}
