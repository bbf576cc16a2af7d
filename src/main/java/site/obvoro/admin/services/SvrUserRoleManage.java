/*
 * Lists the roles of an industry and changes the sort position of a role within the session's
 * account set.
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
import site.obvoro.common.core.entity.UserRolesInfoEntity;

/**
 * 角色管理
 */
@Component
public class SvrUserRoleManage implements IService {

    /** 行业 IndustryCode_ 的全部角色，System_ 标示系统（内置）角色 */
    public DataSet searchAll(IHandle handle, DataRow headIn) {
        // RoleType_=? is evaluated by SQL as a comparison, so System_ is 1 for roles of the system
        // role type and 0 otherwise; the enum ordinal is bound as a parameter.
        return new ParamQuery("select Code_,Name_,RoleType_=? as System_,Remark_ from s_userroles where IndustryCode_=?"
                + " order by Code_", UserRolesInfoEntity.RoleTypeEnum.系统角色.ordinal(), headIn.getString("IndustryCode_"))
                .open().setOk();
    }

    /** 本帐套角色 Code_ 的排序改为 It_ */
    @DataValidate(value = "Code_", name = "角色代码")
    public DataSet modifyIt(IHandle handle, DataRow headIn) throws WorkingException {
        // The update is limited to the session's account set, and zero affected rows is reported
        // as an unknown role code.
        if (new ParamQuery("update s_userroles set It_=? where CorpNo_=? and Code_=?", headIn.getInt("It_"), handle.getCorpNo(),
                headIn.getString("Code_")).execute() == 0)
            throw new WorkingException("%s 角色代码不存在", headIn.getString("Code_"));
        return new DataSet().setOk();
    }
}
