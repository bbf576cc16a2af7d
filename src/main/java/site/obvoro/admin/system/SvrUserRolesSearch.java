/*
 * Lists role records filtered by industry code, role code and role name. Each filter that is given
 * adds a condition to the where clause, and a blank or absent filter is skipped, so an input with
 * no filters adds no conditions.
 */
package site.obvoro.admin.system;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserRolesInfoEntity;

@Component
@Description("用户角色信息查询服务")
public class SvrUserRolesSearch extends CustomEntityService<SvrUserRolesSearch.HeadInEntity, EmptyEntity, EmptyEntity, UserRolesInfoEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "行业代码", length = 10, nullable = true)
        String IndustryCode_;
        @Column(name = "角色代码", length = 30, nullable = true)
        String Code_;
        @Column(name = "角色名称", length = 30, nullable = true)
        String Name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        return EntityMany.open(handle, UserRolesInfoEntity.class, where -> {
            // A null head adds no condition at all.
            if (headIn != null) {
                // Industry code uses eq, so it must match whole.
                if (!Utils.isEmpty(headIn.IndustryCode_)) {
                    where.eq("IndustryCode_", headIn.IndustryCode_);
                }
                // Code and name use like with LinkOptionEnum.All, so a partial value can match,
                // unlike the exact industry filter.
                if (!Utils.isEmpty(headIn.Code_)) {
                    where.like("Code_", headIn.Code_, SqlWhere.LinkOptionEnum.All);
                }
                if (!Utils.isEmpty(headIn.Name_)) {
                    where.like("Name_", headIn.Name_, SqlWhere.LinkOptionEnum.All);
                }
            }
        }).dataSet().setOk();
    }

    /**
     * Every filter is optional, so there is nothing to validate.
     */
    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {

    }

    @Override
    protected void validateBodyIn(EmptyEntity body) throws DataValidateException {

    }
}
