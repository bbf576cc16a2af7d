/*
 * Admin-only form that runs SQL text posted in the request head against SQL Server. select opens
 * the query and returns its rows. save opens the query, deletes rows whose key is absent from the
 * posted body rows, then updates rows whose key matches and appends the rest, copying every column
 * the query selected from the posted row. Runtime errors raised during the update-and-append pass
 * come back as a false result.
 */
package site.obvoro.admin.menus.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mssql.MssqlQuery;
import cn.cerc.mis.client.ResponseData;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "my", name = "Mssql执行入口", group = MenuGroupEnum.其它工具)
@Permission("admin")
@Component
@Scope("prototype")
public class Mssql extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(Mssql.class);

    @Override
    public IPage execute() {
        // The default entry only reads; writes go through save.
        return select();
    }

    public IPage select() {
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(super.getResponse());
        //dataIn验证 和 json分离head
        DataSet dataIn = new DataInTool().getDataIn(getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }
        DataRow headIn = dataIn.head();
        // java执行mssql语句
        // sql 验证
        String sqlText = headIn.getString("sqlText");

        if (Utils.isEmpty(sqlText)) {
            return jsonPage.setResultMessage(false, "sqlText 不允许为空");
        }
        log.debug("sqlText: {}", sqlText);
        MssqlQuery query = new MssqlQuery(this);
        query.add(sqlText);
        // The rows returned by open become dataOut unchanged.
        DataSet dataOut = query.open();
        jsonPage.setDataOut(dataOut);
        log.debug("result: {}", jsonPage.getData());
        return jsonPage.setResultMessage(true, "执行成功");
    }

    public IPage save() {
        ResponseData jsonPage = new ResponseData();
        jsonPage.setResponse(super.getResponse());
        // dataIn 验证
        DataSet dataIn = new DataInTool().getDataIn(getRequest());
        if (dataIn == null) {
            return jsonPage.setResultMessage(false, "dataIn 不允许为空");
        }
        DataRow headIn = dataIn.head();
        //sql 验证
        String sqlText = headIn.getString("sqlText");
        if (Utils.isEmpty(sqlText)) {
            return jsonPage.setResultMessage(false, "sqlText 不允许为空");
        }
        log.debug("sqlText: {}", sqlText);
        //主键验证
        String primaryKey = headIn.getString("primaryKey");
        // A key given as empty text falls back to UpdateKey_; any other value is used as given.
        if ("".equals(primaryKey)) {
            primaryKey = "UpdateKey_";
        }
        log.debug("primaryKey: {}", primaryKey);
        // java执行mssql语句
        MssqlQuery query = new MssqlQuery(this);
        query.add(sqlText);
        query.open();
        // First pass: each query row is deleted when no posted row carries the same key value. For
        // example, database keys A, B, C with posted keys A, C delete B.
        while (query.fetch()) {
            if (!dataIn.locate(primaryKey, query.getString(primaryKey))) {
                query.delete();
            }
        }
        try {
            // Second pass over the posted rows: a matching key edits that row in place, otherwise
            // a new row is appended. Continuing the example, posting A, C, D edits A and C and
            // appends D.
            while (dataIn.fetch()) {
                if (query.locate(primaryKey, dataIn.getString(primaryKey))) {
                    query.edit();
                    // The field list comes from the query, so posted columns the SQL did not
                    // select are ignored, and every selected column is assigned from the posted
                    // row.
                    for (String field : query.fields().names()) {
                        query.setValue(field, dataIn.getValue(field));
                    }
                    query.post();
                } else {
                    query.append();
                    for (String field : query.fields().names()) {
                        query.setValue(field, dataIn.getValue(field));
                    }
                    query.post();
                }
            }
        } catch (RuntimeException e) {
            return jsonPage.setResultMessage(false, e.getMessage());
        }
        return jsonPage.setResultMessage(true, "执行成功");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public static void main(String[] args) {
        // Builds a sample head holding the SQL text, then one body row, logging the DataSet before
        // and after the row is added.
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("sqlText", "select * from Dept where Code_='191221'");
        log.info(dataSet.toString());
        dataSet.append();
        dataSet.setValue("CorpCode_", "191220");
        dataSet.setValue("Code_", "191221");
        dataSet.setValue("Name_", "研发部");
        dataSet.setValue("UpdateUser_", "admin");
        dataSet.setValue("AppUser_", "admin");
        dataSet.setValue("UpdateDate_", new Datetime());
        dataSet.setValue("AppDate_", new Datetime());
        dataSet.setValue("UpdateKey_", Utils.newGuid());
        dataSet.setValue("Level_", 1);
        dataSet.setValue("Ord_", false);
        dataSet.setValue("Make_", false);
        dataSet.setValue("Pur_", false);
        dataSet.setValue("Acc_", false);
        dataSet.setValue("Tran_", false);
        dataSet.setValue("Depute_", false);
        dataSet.setValue("Disable_", false);
        dataSet.setValue("Enabled_", true);
        dataSet.setValue("CropType_", 0);
        dataSet.setValue("EffectiveRate_", 2.0);
        dataSet.setValue("IsBottom_", 1);
        dataSet.setValue("Index_", 1);
        log.info(dataSet.toString());
    }
}
