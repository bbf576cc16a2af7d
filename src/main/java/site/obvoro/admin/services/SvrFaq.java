/*
 * Reads one corp's FAQ entries with plain JDBC on a connection from MysqlServer, turning each
 * result row into a DataSet row whose values pass through MysqlQuery.fromJdbc.
 */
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

import org.springframework.stereotype.Component;

/**
 * 帐套预设的常见问题（智能FAQ）
 */
@Component
public class SvrFaq implements IService {

    /** 帐套 corpNo 的常见问题 question_、answer_，按 it_ 排序 */
    public DataSet search(IHandle handle, DataRow headIn) throws SQLException {
        DataSet dataOut = new DataSet();
        // try-with-resources closes the statement and connection even when the query fails.
        // SQLException reaches the caller.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "select question_,answer_ from s_faq where corp_no_=? order by it_")) {
            // The corp comes from the field named corpNo.
            ps.setString(1, headIn.getString("corpNo"));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    dataOut.append().setValue("question_", MysqlQuery.fromJdbc(rs.getObject(1)))
                            .setValue("answer_", MysqlQuery.fromJdbc(rs.getObject(2)));
            }
        }
        // The cursor is put back on the first row after appending.
        dataOut.first();
        return dataOut.setOk();
    }
}
