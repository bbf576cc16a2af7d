package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.entity.UserRolesInfoEntity;

/**
 * 角色管理
 */
@Component
public class SvrUserRoleManage implements IService {

    /** 行业 IndustryCode_ 的全部角色，System_ 标示系统（内置）角色 */
    public DataSet searchAll(IHandle handle, DataRow headIn) {
        return new ParamQuery("select Code_,Name_,RoleType_=? as System_,Remark_ from s_userroles where IndustryCode_=?"
                + " order by Code_", UserRolesInfoEntity.RoleTypeEnum.系统角色.ordinal(), headIn.getString("IndustryCode_"))
                .open().setOk();
    }
}
