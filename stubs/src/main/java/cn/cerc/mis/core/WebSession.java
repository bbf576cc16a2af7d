// Part of the replacement of the cn.cerc web framework: the session of a web request, its
// properties kept in the servlet session (or in memory where there is none); as the bean ISession, a
// new session that no one has signed in to.
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WebSession implements ISession {
    private static final String KEY = WebSession.class.getName();
    private final Map<String, Object> properties;

    public WebSession() {
        this.properties = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public WebSession(HttpSession httpSession) {
        Map<String, Object> items = (Map<String, Object>) httpSession.getAttribute(KEY);
        if (items == null) {
            items = new ConcurrentHashMap<>();
            httpSession.setAttribute(KEY, items);
        }
        this.properties = items;
    }

    @Override
    public boolean loadToken(String token) {
        for (String key : new String[] { TOKEN, CORP_NO, USER_CODE, USER_NAME, ROLE_CODE, SUPER_USER })
            properties.remove(key);
        if (Utils.isEmpty(token))
            return false;
        ISystemTable table = Application.getSystemTable();
        String sql = String.format("select t.CorpNo_,t.UserCode_,t.Device_,t.ClientId_,u.Name_,u.RoleCode_,u.SuperUser_"
                + " from %s t join %s u on u.CorpNo_=t.CorpNo_ and u.Code_=t.UserCode_"
                + " where t.Token_=? and t.Enabled_=1 and u.Enabled_=1", table.getCurrentUser(), table.getUserInfo());
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, token);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return false;
                setProperty(TOKEN, token);
                setProperty(CORP_NO, rs.getString("CorpNo_"));
                setProperty(USER_CODE, rs.getString("UserCode_"));
                setProperty(USER_NAME, rs.getString("Name_"));
                setProperty(ROLE_CODE, rs.getString("RoleCode_"));
                setProperty(SUPER_USER, rs.getBoolean("SuperUser_"));
                if (!Utils.isEmpty(rs.getString("Device_")))
                    setProperty("device", rs.getString("Device_"));
                if (!Utils.isEmpty(rs.getString("ClientId_")))
                    setProperty("CLIENTID", rs.getString("ClientId_"));
                return true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if ("sid".equals(key)) { // 写入令牌 sid 即以其恢复会话；非登录所发的令牌被拒绝
            if (!loadToken((String) value))
                throw new IllegalArgumentException("令牌无效或已失效，请重新登录");
        } else if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }
}
