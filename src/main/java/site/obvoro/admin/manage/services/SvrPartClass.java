/*
 * Keeps the product top-level classes of each industry in one table: listing industries,
 * searching, adding and renaming classes. Reads go through the private query helper, which opens
 * its own JDBC connection, binds parameters and copies each column by label into a DataSet; writes
 * go through MysqlQuery.execute. A class is keyed by industry plus code, and Append and Modify
 * check that key before writing.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;

/**
 * 各行业的商品大类（系统参数）
 */
@Component
@Description("行业商品大类")
public class SvrPartClass implements IService {
    /** 行业商品大类表 */
    public static final String TABLE = "s_part_class1";

    @Description("已有商品大类的各行业 Industry_")
    public DataSet GetIndustryList(IHandle handle, DataSet dataIn) throws SQLException {
        // Lists only industries that already have at least one class.
        return query(String.format("select distinct Industry_ from %s order by Industry_", TABLE), List.of()).setOk();
    }

    @Description("行业 Industry_ 的商品大类，可选大类名称 Name_、大类代码 Code_（* 为全部），最多 MaxRecord_ 笔")
    public DataSet SearchClass1(IHandle handle, DataRow headIn) throws SQLException {
        // where 1=1 lets each optional filter begin with and; params are added in the same order
        // as their placeholders.
        StringBuilder sql = new StringBuilder(String.format("select * from %s where 1=1", TABLE));
        List<Object> params = new ArrayList<>();
        if (headIn.hasValue("Industry_")) {
            sql.append(" and Industry_=?");
            params.add(headIn.getString("Industry_"));
        }
        if (headIn.hasValue("Name_")) {
            sql.append(" and Name_ like ?");
            // Name matches anywhere in the text, while Code_ below matches as a prefix: 01 finds
            // 01, 0101 and 012.
            params.add("%" + headIn.getString("Name_").trim() + "%");
        }
        if (headIn.hasValue("Code_") && !"*".equals(headIn.getString("Code_"))) {
            sql.append(" and Code_ like ?");
            params.add(headIn.getString("Code_").trim() + "%");
        }
        sql.append(" order by Industry_, Code_");
        // A zero or negative MaxRecord_ leaves the result unlimited.
        if (headIn.getInt("MaxRecord_") > 0) {
            sql.append(" limit ?");
            params.add(headIn.getInt("MaxRecord_"));
        }
        DataSet dataOut = query(sql.toString(), params);
        for (DataRow row : dataOut) {
            // Names are looked up in the cached user list after the query.
            row.setValue("UpdateName_", UserList.getName(row.getString("UpdateUser_")));
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    @Description("新增行业 Industry_ 的商品大类 Code_、Name_")
    @DataValidate(value = "Industry_", name = "行业")
    @DataValidate(value = "Code_", name = "大类代码")
    @DataValidate(value = "Name_", name = "大类名称")
    public DataSet Append(IHandle handle, DataRow headIn) throws SQLException, WorkingException {
        // Industry and code are trimmed before both the duplicate check and the insert, so " A"
        // and "A" are the same key.
        String industry = headIn.getString("Industry_").trim();
        String code = headIn.getString("Code_").trim();
        if (query(String.format("select Code_ from %s where Industry_=? and Code_=?", TABLE), List.of(industry, code)).size() > 0)
            throw new WorkingException("行业 %s 已有大类代码 %s", industry, code);
        Datetime now = new Datetime();
        // On insert the creator and updater are the same user and time.
        MysqlQuery.execute(String.format("insert into %s (Industry_,Code_,Name_,Class1Logo_,UpdateUser_,UpdateDate_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,?,?,?)", TABLE), java.util.Arrays.asList(industry, code, headIn.getString("Name_").trim(),
                headIn.getString("Class1Logo_"), handle.getUserCode(), now, handle.getUserCode(), now));
        return new DataSet().setOk();
    }

    @Description("修改行业 Industry_ 的商品大类 Code_ 的名称 Name_ 与 Logo Class1Logo_")
    @DataValidate(value = "Industry_", name = "行业")
    @DataValidate(value = "Code_", name = "大类代码")
    @DataValidate(value = "Name_", name = "大类名称")
    public DataSet Modify(IHandle handle, DataRow headIn) throws SQLException, WorkingException {
        // Unlike Append, the key values are not trimmed, so they must match the stored ones
        // exactly.
        List<Object> key = List.of(headIn.getString("Industry_"), headIn.getString("Code_"));
        // The key is checked first so a missing class gives an error instead of an update that
        // changes no row.
        if (query(String.format("select Code_ from %s where Industry_=? and Code_=?", TABLE), key).size() == 0)
            throw new WorkingException("行业 %s 没有大类代码 %s", key.get(0), key.get(1));
        // 送来的 Logo 取代原有的，未选文件（空值）时保留原有的
        MysqlQuery.execute(String.format("update %s set Name_=?,Class1Logo_=if(?='',Class1Logo_,?),UpdateUser_=?,UpdateDate_=?"
                + " where Industry_=? and Code_=?", TABLE), List.of(headIn.getString("Name_").trim(), headIn.getString("Class1Logo_"),
                headIn.getString("Class1Logo_"), handle.getUserCode(), new Datetime(), key.get(0), key.get(1)));
        return new DataSet().setOk();
    }

    /**
     * Both the connection and the statement are closed by try-with-resources when the read ends,
     * including on failure.
     */
    private static DataSet query(String sql, List<Object> params) throws SQLException {
        DataSet dataOut = new DataSet();
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            MysqlQuery.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dataOut.append();
                    // Columns are 1-based and stored by label, so a select alias becomes the field
                    // name.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        dataOut.setValue(rs.getMetaData().getColumnLabel(i), MysqlQuery.fromJdbc(rs.getObject(i)));
                }
            }
        }
        // Rewinds so callers start at the first row; no matches give an empty DataSet.
        dataOut.first();
        return dataOut;
    }
}
