package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 用户的操作日志
 */
@Component
public class SvrUserLogs implements IService {
    /** 操作日志表 */
    public static final String TABLE = "s_userlogs";

    /**
     * 本帐套用户 AppUser_（未指定时为当前用户）的日志 AppDate_、Type_、Log_，新的在前。
     * 可选条件：DateFrom_、DateTo_（yyyy-MM-dd，含当天）、Type_（HistoryType 的序号）、MaxRecord_（最多笔数）
     */
    public DataSet Search(IHandle handle, DataRow headIn) throws SQLException {
        String userCode = headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : handle.getUserCode();
        StringBuilder sql = new StringBuilder(
                String.format("select AppDate_,AppUser_,Type_,Log_ from %s where CorpNo_=? and AppUser_=?", TABLE));
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        params.add(userCode);
        if (headIn.hasValue("DateFrom_")) {
            sql.append(" and AppDate_>=?");
            params.add(headIn.getString("DateFrom_"));
        }
        if (headIn.hasValue("DateTo_")) {
            sql.append(" and AppDate_<date_add(?, interval 1 day)");
            params.add(headIn.getString("DateTo_"));
        }
        if (headIn.hasValue("Type_")) {
            sql.append(" and Type_=?");
            params.add(headIn.getInt("Type_"));
        }
        sql.append(" order by AppDate_ desc, UID_ desc");
        int maxRecord = headIn.getInt("MaxRecord_");
        if (maxRecord > 0) {
            sql.append(" limit ?");
            params.add(maxRecord);
        }

        DataSet dataOut = new DataSet();
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dataOut.append();
                    for (String field : new String[] { "AppDate_", "AppUser_", "Type_", "Log_" })
                        dataOut.setValue(field, MysqlQuery.fromJdbc(rs.getObject(field)));
                }
            }
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
