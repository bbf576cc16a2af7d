package site.obvoro.admin.system;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity;

/**
 * 用户角色增加服务
 */
@Component
@Description("用户角色信息增加服务")
public class SvrUserRolesAppend extends CustomEntityService<SvrUserRolesAppend.HeadInEntity, EmptyEntity, EmptyEntity, UserRolesInfoEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "角色代码", length = 30, nullable = false)
        String Code_;
        @Column(name = "角色名称", length = 30, nullable = false)
        String Name_;
        @Column(name = "行业代码", length = 30, nullable = false)
        String IndustryCode_;
        @Column(name = "系统角色", length = 30)
        String AdminRole_;
        @Column(name = "排序", length = 30, nullable = false)
        Integer It_;
        @Column(name = "备注", length = 30, nullable = false)
        String Remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws WorkingException {
        String roleCode = headIn.Code_;
        // The role code is the lookup key. An existing row stops the service with an error, so an
        // existing role is never overwritten.
        EntityOne.open(handle, UserRolesInfoEntity.class, roleCode)
                .isPresentThrow(() -> new WorkingException("角色代码已存在，请重新输入"))
                .orElseInsert(item -> {
                    item.setIndustryCode_(headIn.IndustryCode_);
                    item.setCode_(roleCode);
                    item.setIt_(headIn.It_);
                    item.setName_(headIn.Name_);
                    // A new role names itself as its standard role; its admin role is the system role
                    // it was made from, which resetDefault copies back.
                    item.setStandardRole_(roleCode);
                    item.setAdminRole_(headIn.AdminRole_);
                    item.setRemark_(headIn.Remark_);
                    item.setDisable_(false);
                    // New roles always start enabled and are not flagged as system roles. The default-page
                    // update in SvrUserRolesModify follows only roles with System_=0, so its
                    // StandardRole_ branch reaches a role created here.
                    item.setSystem_(false);
                });

        DataSet dataOut = new DataSet();
        // A single row carries the role code back to the caller.
        dataOut.append().setValue("Code_", roleCode);
        return dataOut.setState(1);
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // Only the code is checked here. The other fields are copied into the new row as given.
        DataValidateException.stopRun("角色代码不能为空", Utils.isEmpty(head.Code_));
    }

    @Override
    protected void validateBodyIn(EmptyEntity body) throws DataValidateException {

    }
}
