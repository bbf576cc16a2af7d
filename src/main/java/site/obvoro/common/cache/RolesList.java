/*
 * Reads role data from the database on each call, with nothing kept between calls, so every method
 * sees the current rows. It returns one role entity by code, the roles a corp or an industry may
 * choose as code-to-name maps, and a role's executable permission codes, authorized menus and
 * favourite menus. The static isAdminRole and isNotAdminRole build on get and test the found
 * role's type.
 */
package site.obvoro.common.cache;

import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.entity.UserRolesInfoEntity;

/**
 * 角色资料查询
 */
public class RolesList {

    public static RolesList create() {
        return new RolesList();
    }

    public Optional<UserRolesInfoEntity> get(String roleCode) {
        // ofNullable turns a missing row into an empty Optional, so callers never receive null.
        return Optional.ofNullable(EntityOne.open(null, UserRolesInfoEntity.class, roleCode).get());
    }

    /** 帐套 corpNo 可选的角色：其企业角色与系统角色，角色代码到名称 */
    public Map<String, String> getCorpRoles(String corpNo) {
        // Role types are compared by enum ordinal, so the order of RoleTypeEnum must match the
        // numbers stored in RoleType_. System roles match whatever their CorpNo_ is, while
        // enterprise roles must belong to corpNo.
        return new ParamQuery("select Code_,Name_ from s_userroles where (CorpNo_=? and RoleType_=?) or RoleType_=? order by Code_",
                corpNo, UserRolesInfoEntity.RoleTypeEnum.企业角色.ordinal(), UserRolesInfoEntity.RoleTypeEnum.系统角色.ordinal())
                .open().toMap("Code_", "Name_");
    }

    /** 行业 industryCode 的角色，角色代码到名称 */
    public Map<String, String> getIndustryRoles(String industryCode) {
        return new ParamQuery("select Code_,Name_ from s_userroles where IndustryCode_=? order by Code_", industryCode)
                .open().toMap("Code_", "Name_");
    }

    /** 角色可执行的权限代码 */
    public List<String> getProcList(String roleCode) {
        // Only access rows with Execute_=1 count, and an unknown role gives an empty list.
        return new ParamQuery("select ProcCode_ from s_roleaccess where RoleCode_=? and Execute_=1", roleCode).open()
                .records().stream().map(row -> row.getString("ProcCode_")).toList();
    }

    /** 角色授权的菜单：其权限代码可执行的各菜单代码 */
    public List<String> getAuthMenu(String roleCode) {
        // The join on ProcCode_ keeps only menus whose permission code the role may execute, so a
        // menu without a matching access row is left out.
        return new ParamQuery("select m.Code_ from s_menus m join s_roleaccess a on a.ProcCode_=m.ProcCode_"
                + " where a.RoleCode_=? and a.Execute_=1", roleCode).open()
                .records().stream().map(row -> row.getString("Code_")).toList();
    }

    /** 角色的常用菜单 */
    public List<String> getUserMenu(String roleCode) {
        return new ParamQuery("select MenuCode_ from s_role_menu where RoleCode_=?", roleCode).open()
                .records().stream().map(row -> row.getString("MenuCode_")).toList();
    }

    /** 角色名称，角色不存在时为空字符串 */
    public static String getName(String roleCode) {
        // The table name comes from the system table settings and is formatted into the text,
        // while roleCode stays a bound parameter. When several rows match, the first one read is
        // used.
        String sql = String.format("select Name_ from %s where Code_=?", Application.getSystemTable().getUserRoles());
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, roleCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            // The checked SQLException is rethrown unchecked, so callers do not declare it.
            throw new RuntimeException(e);
        }
    }

    /** 角色为系统角色（管理员角色，企业不可修改） */
    public static boolean isAdminRole(String roleCode) {
        // An unknown role maps to false, so isNotAdminRole returns true for it.
        return create().get(roleCode).map(role -> role.getRoleType_() == UserRolesInfoEntity.RoleTypeEnum.系统角色)
                .orElse(false);
    }

    public static boolean isNotAdminRole(String roleCode) {
        return !isAdminRole(roleCode);
    }
}
