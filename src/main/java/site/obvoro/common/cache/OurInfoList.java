package site.obvoro.common.cache;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 帐套（公司）资料查询
 */
public class OurInfoList {
    public static final String TABLE = "s_ourinfo";

    /** 帐套的行业代码，帐套不存在时为空字符串 */
    public static String getIndustryCode(String corpNo) {
        return getField(corpNo, "IndustryCode_");
    }

    private static String getField(String corpNo, String field) {
        String sql = String.format("select %s from %s where CorpNo_=?", field, TABLE);
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, corpNo);
            try (ResultSet rs = ps.executeQuery()) {
                String value = rs.next() ? rs.getString(1) : null;
                return value == null ? "" : value;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
