/*
 * Lists posted sales-type documents from two header tables and sends chosen ones to an external
 * database through RiWaServer. DOCUMENTS unions the rows with Status_ 1 from TranB1H and TranB2H
 * for one book. Both searchSyncData and syncToRW reuse it, so each passes the book number twice.
 * The sync target comes from the SyncRiWaDatabase option.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Map;

import org.springframework.stereotype.Component;

import outside.riwa.RiWaServer;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.SyncRiWaDatabase;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 单据同步到日瓦系统：可同步的单据（单头表 TranB1H、TranB2H）及其同步
 */
@Component
public class SvrDateBak implements IService {
    private static final String DOCUMENTS = "select TB_,TBNo_,TBDate_,SalesCode_,TOriAmount_ from TranB1H where CorpNo_=?"
            + " and Status_=1 union all select TB_,TBNo_,TBDate_,SalesCode_,TOriAmount_ from TranB2H where CorpNo_=? and Status_=1";
    /**
     * Display names for the known TB_ codes; any other code is shown as the code itself.
     */
    private static final Map<String, String> NAMES = Map.of("BC", "销售单", "BE", "零售单", "AG", "销售退货单", "AI",
            "零售退货单");

    /** 本帐套是否开启了与 ERP 的同步（表头 IsAllowSync），开启时可设置同步数据库 */
    public DataSet allowSyncData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("IsAllowSync", EnableSyncERP.isOn(handle));
        return dataOut.setOk();
    }

    /** 单据日期在 DateFrom_ 至 DateTo_（含当天）间已生效的单据：TB_、TBName_、TBNo_、TBDate_、ObjCode_（业务员）、ObjName_、Name_ */
    @DataValidate(value = "DateFrom_", name = "起始日期")
    @DataValidate(value = "DateTo_", name = "截止日期")
    public DataSet searchSyncData(IHandle handle, DataRow headIn) {
        // Adding a day to DateTo_ and comparing with < keeps the whole last day, including any
        // time of day.
        DataSet dataOut = new ParamQuery("select * from (" + DOCUMENTS + ") t where TBDate_>=? and TBDate_<date_add(?,"
                + " interval 1 day) order by TBDate_,TBNo_", handle.getCorpNo(), handle.getCorpNo(),
                headIn.getString("DateFrom_"), headIn.getString("DateTo_")).open();
        for (DataRow row : dataOut) {
            row.setValue("TBName_", NAMES.getOrDefault(row.getString("TB_"), row.getString("TB_")));
            row.setValue("ObjCode_", row.getString("SalesCode_"));
            row.setValue("ObjName_", UserList.getName(row.getString("SalesCode_")));
            // ObjCode_, ObjName_ and Name_ all repeat the sales person, whose name comes from the
            // cached user list.
            row.setValue("Name_", row.getString("ObjName_"));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** 把 dataIn 各笔单据（TB_、TBNo_）同步到本帐套设定的日瓦数据库，返回各笔的 TB_、TBNo_、Result_ */
    public DataSet syncToRW(IHandle handle, DataSet dataIn) throws WorkingException {
        String database = Application.getBean(SyncRiWaDatabase.class).getValue(handle);
        // An empty option stops the whole batch before any document is sent.
        if (database.isEmpty())
            throw new WorkingException("请先设置同步数据库");
        DataSet dataOut = new DataSet();
        for (DataRow row : dataIn) {
            // Each document is looked up by TBNo_ alone among this book's posted rows; the input
            // TB_ is echoed back but is not used for matching.
            DataSet head = new ParamQuery("select * from (" + DOCUMENTS + ") t where TBNo_=?", handle.getCorpNo(),
                    handle.getCorpNo(), row.getString("TBNo_")).open();
            dataOut.append().setValue("TB_", row.getString("TB_")).setValue("TBNo_", row.getString("TBNo_"))
                    .setValue("Result_", head.eof() ? "单据不存在或未生效"
                            : RiWaServer.receive(database, handle.getCorpNo(), head.current()));
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
