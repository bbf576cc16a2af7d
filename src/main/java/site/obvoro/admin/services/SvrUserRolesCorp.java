package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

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
}
