/*
 * Returns the stored record for one role code as a dataset, rejecting a blank code before the
 * lookup runs.
 */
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

import site.obvoro.common.core.entity.UserRolesInfoEntity;

@Component
@Description("用户角色信息详情服务")
public class SvrUserRolesDownload extends CustomEntityService<SvrUserRolesDownload.HeadInEntity, EmptyEntity, EmptyEntity, UserRolesInfoEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "角色代码", length = 30, nullable = false)
        String Code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        // The role is looked up by its key through EntityOne. No check for a missing role is made
        // here, and setOk is applied to whatever dataset the lookup yields.
        return EntityOne.open(handle, UserRolesInfoEntity.class, headIn.Code_).dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun("角色代码不能为空", Utils.isEmpty(head.Code_));
    }

    /**
     * The body type is EmptyEntity, so there are no body fields to check.
     */
    @Override
    protected void validateBodyIn(EmptyEntity body) throws DataValidateException {

    }
}
