package site.obvoro.common.cache;

import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.Application;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 角色资料查询
 */
public class RolesList {

    /** 角色名称，角色不存在时为空字符串 */
    public static String getName(String roleCode) {
        String sql = String.format("select Name_ from %s where Code_=?", Application.getSystemTable().getUserRoles());
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, roleCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
