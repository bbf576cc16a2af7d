/*
 * Updates an existing role's name, industry, order, remark, default module, default page and
 * disabled flag, and fails when the role code is not found. A change of industry code is written
 * to the permanent history log with the acting user and the old and new values. When the default
 * page changes, the new page is pushed into the default-page option of each user whose RoleCode_
 * is this role, and of each code from the roles table that is not a system role and whose
 * StandardRole_ is this role. The option is inserted where it is missing.
 */
package site.obvoro.admin.system;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserOptionsEntity;
import site.obvoro.common.admin.options.user.UserDefaultPage;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.other.SystemTable;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Description("用户角色信息修改服务")
public class SvrUserRolesModify extends CustomEntityService<SvrUserRolesModify.HeadInEntity, EmptyEntity, EmptyEntity, UserRolesInfoEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "角色代码", length = 30, nullable = false)
        String Code_;
        @Column(name = "角色名称", length = 30, nullable = false)
        String Name_;
        @Column(name = "行业代码", length = 30, nullable = false)
        String IndustryCode_;
        @Column(name = "排序", length = 30, nullable = false)
        Integer It_;
        @Column(name = "默认首页", length = 30, nullable = false)
        String DefPage_;
        @Column(name = "默认模组", length = 30, nullable = false)
        String DefModule_;
        @Column(name = "备注", length = 30, nullable = false)
        String Remark_;
        @Column(name = "是否停用", length = 1, nullable = false)
        Boolean Disable_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws WorkingException {
        String roleCode = headIn.Code_;
        String industryCode = headIn.IndustryCode_;
        EntityOne<UserRolesInfoEntity> one = EntityOne.open(handle, UserRolesInfoEntity.class, roleCode)
                .isEmptyThrow(() -> new WorkingException("没有找到您要修改的用户角色代码!"));

        // The page is compared before update, because after update the record already holds the
        // new page. If the stored page is null, equals returns false and the change is treated as
        // real.
        boolean isChangePage = !headIn.DefPage_.equals(one.get().getDefPage_());
        // A null stored industry becomes an empty string so that equals below cannot fail. A move
        // from null to X therefore logs an empty old value, as in "=> X".
        String oldIndustry = Optional.ofNullable(one.get().getIndustryCode_()).orElse("");
        // StandardRole_, AdminRole_ and System_ are not touched here and keep their stored values.
        one.update(item -> {
            item.setIndustryCode_(industryCode);
            item.setName_(headIn.Name_);
            item.setIt_(headIn.It_);
            item.setRemark_(headIn.Remark_);
            item.setDefModule_(headIn.DefModule_);
            item.setDefPage_(headIn.DefPage_);
            item.setDisable_(headIn.Disable_);
        });

        // The log entry is written only after the update, so it records a change that has already
        // been applied.
        if (!oldIndustry.equals(industryCode)) {
            HistoryLevel.Forever.append(handle,
                    String.format(
                            "%s 更新角色 %s 行业代码 %s => %s",
                            handle.getUserCode(), roleCode, oldIndustry, industryCode
                    )
            );
        }

        {
            // Table names come from the SystemTable bean instead of fixed strings, so the query
            // follows whatever tables that bean reports.
            var table = Application.getBean(SystemTable.class);
            // 修改所有的用户的首页
            if (isChangePage) {
                // The option code is the simple name of the UserDefaultPage class. The title is
                // used only when a new option row is inserted, and existing rows keep their name.
                String key = UserDefaultPage.class.getSimpleName();
                String name = Application.getBean(UserDefaultPage.class).getTitle();
                // 转义引号与反斜杠，避免拼接 SQL 时被注入
                String safeRoleCode = roleCode.replace("\\", "\\\\").replace("'", "''");
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select Code_ from %s where RoleCode_='%s'", table.getUserInfo(), safeRoleCode);
                // Union drops duplicates, so a code returned by both selects is updated only once.
                query.add("union");
                query.add("select Code_ from %s where System_=0 and StandardRole_='%s'", table.getUserRoles(), safeRoleCode);
                query.openReadonly();
                while (query.fetch()) {
                    String userCode = query.getString("Code_");
                    // Each option is keyed by code and option key. An existing row gets the new
                    // page, and otherwise orElseInsert creates the row with user code, key, title
                    // and page.
                    EntityOne.open(handle, UserOptionsEntity.class, userCode, key)
                            .update(item -> item.setValue_(headIn.DefPage_))
                            .orElseInsert(item -> {
                                item.setUserCode_(userCode);
                                item.setCode_(key);
                                item.setName_(name);
                                item.setValue_(headIn.DefPage_);
                            });
                }
            }
        }

        // No rows are returned, and state 1 marks success.
        return new DataSet().setState(1);

    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // Only the role code is checked before process runs.
        DataValidateException.stopRun("角色代码不能为空", Utils.isEmpty(head.Code_));
    }

    @Override
    protected void validateBodyIn(EmptyEntity body) throws DataValidateException {

    }
}
