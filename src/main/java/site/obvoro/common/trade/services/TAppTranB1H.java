/*
 * Sales documents service. getSalesInfo uses plain JDBC to total a salesperson's effective
 * documents of four types across TranB1H and TranB2H. Get_BCInfo lists sales documents through the
 * shared TAppTranB2H.documents query.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * 销售单（BC，表 TranB1H）
 */
@Component
public class TAppTranB1H implements IService {

    /**
     * 业务员 Code_ 在 TBDate_From 至 TBDate_To 间已生效单据的笔数与金额：销售 TBC、销售退货 TAG、零售 TBE、零售退货 TAI，
     * 各为 xxxNum_ 与 xxxOriAmount_
     */
    @DataValidate(value = "Code_", name = "用户帐号")
    public DataSet getSalesInfo(IHandle handle, DataRow headIn) throws SQLException {
        DataSet dataOut = new DataSet();
        dataOut.append();
        // Every type starts at zero, so a type with no documents still appears in the result.
        for (String tb : new String[] { "BC", "AG", "BE", "AI" }) {
            dataOut.setValue("T" + tb + "Num_", 0);
            dataOut.setValue("T" + tb + "OriAmount_", 0);
        }
        // The union combines both header tables. Rows with Status_ 1 in the date range, with both
        // ends included by between, are then counted and summed per type.
        String sql = "select TB_,count(*),sum(TOriAmount_) from (select TB_,TOriAmount_,CorpNo_,SalesCode_,TBDate_,Status_ from TranB1H"
                + " union all select TB_,TOriAmount_,CorpNo_,SalesCode_,TBDate_,Status_ from TranB2H) t"
                + " where CorpNo_=? and SalesCode_=? and TBDate_ between ? and ? and Status_=1 group by TB_";
        // Try-with-resources closes the connection, the statement and the result set even when the
        // query fails.
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, headIn.getString("Code_"));
            ps.setString(3, headIn.getString("TBDate_From"));
            ps.setString(4, headIn.getString("TBDate_To"));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Field names are built from TB_: three BC documents worth 1500 in all give
                    // TBCNum_ 3 and TBCOriAmount_ 1500.
                    dataOut.setValue("T" + rs.getString(1) + "Num_", rs.getInt(2));
                    dataOut.setValue("T" + rs.getString(1) + "OriAmount_", rs.getDouble(3));
                }
            }
        }
        return dataOut.setOk();
    }

    /** 销售单（BC）的备份读取，见 TAppTranB2H.documents */
    public DataSet Get_BCInfo(IHandle handle, DataRow headIn) {
        return TAppTranB2H.documents(handle, "TranB1H", "BC", headIn);
    }
}
