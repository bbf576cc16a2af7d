/*
 * Manages the account set's custom field list in s_custom_field. getFields reads the live database
 * schema from information_schema for one table and leaves out columns already imported.
 * selectImport checks each chosen column against that list before inserting it. search,
 * getExistTable and delete work on the imported rows. Every query is limited to the session's
 * account set.
 */
package site.obvoro.admin.options.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 系统字段定义（s_custom_field）：从数据库的表结构中选取栏位导入本帐套，查询与删除
 */
@Component
public class SvrSystemCustomField implements IService {

    /** 本帐套已定义栏位的表 TCode_、TName_ */
    public DataSet getExistTable(IHandle handle, DataRow headIn) {
        // distinct gives one row per table code and name pair among the imported columns.
        return new ParamQuery("select distinct TCode_,TName_ from s_custom_field where CorpNo_=? order by TCode_",
                handle.getCorpNo()).open().setOk();
    }

    /** 本帐套已定义的栏位 Col_、TCode_、TName_、FCode_、FName_、Property_；可按 TCode_、Search_（栏位代码或名称）、Col_ 查询 */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select Col_,TCode_,TName_,FCode_,FName_,Property_ from s_custom_field"
                + " where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("Col_"))
            query.add("and Col_=?", headIn.getInt("Col_"));
        if (headIn.hasValue("TCode_"))
            query.add("and TCode_=?", headIn.getString("TCode_"));
        if (headIn.hasValue("Search_")) {
            String text = "%" + headIn.getString("Search_").trim() + "%";
            query.add("and (FCode_ like ? or FName_ like ?)", text, text);
        }
        // Sorted by table code, then column number Col_.
        return query.add("order by TCode_,Col_").open().setOk();
    }

    /** 删除本帐套的栏位 Col_ */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        // execute returns the affected row count. Zero means no such column exists in this account
        // set, which is reported as an error.
        int count = new ParamQuery("delete from s_custom_field where CorpNo_=? and Col_=?", handle.getCorpNo(),
                headIn.getInt("Col_")).execute();
        DataValidateException.stopRun("栏位不存在：" + headIn.getString("Col_"), count == 0);
        return new DataSet().setOk();
    }

    /** 数据库中表 TCode_ 尚未导入的栏位 TCode_、TName_、FCode_、FName_（栏位说明，无则为代码）、Property_（不可为空者 1 必填，其余 0 选填） */
    public DataSet getFields(IHandle handle, DataRow headIn) throws DataValidateException {
        // Trimmed, since the same value feeds both the schema lookup and the exclusion subquery.
        String tCode = headIn.getString("TCode_").trim();
        // Reads columns of the connected database's table in declared order. Empty table or column
        // comments fall back to the raw names. NOT NULL columns get Property_ 1, all others 0.
        // Columns already imported for this account set and table are excluded.
        DataSet dataOut = new ParamQuery("select c.TABLE_NAME as TCode_,if(t.TABLE_COMMENT='',c.TABLE_NAME,t.TABLE_COMMENT)"
                + " as TName_,c.COLUMN_NAME as FCode_,if(c.COLUMN_COMMENT='',c.COLUMN_NAME,c.COLUMN_COMMENT) as FName_,"
                + "if(c.IS_NULLABLE='NO',1,0) as Property_ from information_schema.COLUMNS c join information_schema.TABLES t"
                + " on t.TABLE_SCHEMA=c.TABLE_SCHEMA and t.TABLE_NAME=c.TABLE_NAME where c.TABLE_SCHEMA=database()"
                + " and c.TABLE_NAME=? and c.COLUMN_NAME not in (select FCode_ from s_custom_field where CorpNo_=? and TCode_=?)"
                + " order by c.ORDINAL_POSITION", tCode, handle.getCorpNo(), tCode).open();
        // An empty result can mean the table is missing or that every column is imported. The
        // second query tells these apart, so only a missing table is an error; a fully imported
        // table returns an empty set.
        DataValidateException.stopRun("表不存在：" + tCode, dataOut.eof() && new ParamQuery(
                "select 1 from information_schema.TABLES where TABLE_SCHEMA=database() and TABLE_NAME=?", tCode).open().eof());
        return dataOut.setOk();
    }

    /** 将表 head.TCode_ 的所选栏位（FCode_、FName_、Property_）导入本帐套 */
    public DataSet selectImport(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tCode = dataIn.head().getString("TCode_");
        // The importable column list is read once, before any insert.
        DataSet fields = getFields(handle, DataRow.of("TCode_", tCode));
        for (DataRow row : dataIn) {
            DataValidateException.stopRun("栏位不存在或已导入：" + row.getString("FCode_"),
                    fields.records().stream().noneMatch(item -> item.getString("FCode_").equals(row.getString("FCode_"))));
            // TName_ comes from the schema result, which holds a single table, so any of its rows
            // gives the same name. FName_ and Property_ come from the caller's row.
            new ParamQuery("insert into s_custom_field (CorpNo_,TCode_,TName_,FCode_,FName_,Property_,AppUser_,AppDate_)"
                    + " values (?,?,?,?,?,?,?,?)", handle.getCorpNo(), tCode, fields.getString("TName_"),
                    row.getString("FCode_"), row.getString("FName_"), row.getInt("Property_"), handle.getUserCode(),
                    new Datetime()).execute();
        }
        return new DataSet().setOk();
    }
}
