// Part of the replacement of the cn.cerc web framework: the @Permission rule (of a class or a method). No annotation or
// "guest": everyone; "users": a signed-in user; "admin": a super user; another code: a user whose
// role the role-access table grants it (Execute_=1).
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.Application;

import java.lang.reflect.AnnotatedElement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class SecurityPolice {

    public static boolean check(IHandle handle, AnnotatedElement element) {
        Permission permission = element.getAnnotation(Permission.class);
        return permission == null || check(handle, permission.value());
    }

    public static boolean check(IHandle handle, String... codes) {
        if (Arrays.asList(codes).contains(Permission.guest))
            return true;
        ISession session = handle.getSession();
        if (!session.logon())
            return false;
        for (String code : codes) {
            if (Permission.users.equals(code))
                return true;
            if (Permission.admin.equals(code)) {
                if (Boolean.TRUE.equals(session.getProperty(ISession.SUPER_USER)))
                    return true;
            } else if (granted(session, code))
                return true;
        }
        return false;
    }

    private static boolean granted(ISession session, String code) {
        String sql = String.format("select 1 from %s where RoleCode_=? and ProcCode_=? and Execute_=1",
                Application.getSystemTable().getRoleAccess());
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            Object role = session.getProperty(ISession.ROLE_CODE);
            ps.setString(1, role == null ? "" : role.toString());
            ps.setString(2, code);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
