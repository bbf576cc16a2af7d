/*
 * Backup reads of document headers. Each public method picks a header table and a document type
 * and passes them to documents. documents returns the book's documents of that type dated from
 * TBDate_From to TBDate_To, ordered by number. TAppTranA2H and TAppTranB1H call documents too.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 零售、退货等单据（单头表 TranB2H）与收付款单（TranA2H）的备份读取
 */
@Component
public class TAppTranB2H implements IService {

    /** 零售单（BE） */
    public DataSet Get_BEInfo(IHandle handle, DataRow headIn) {
        return documents(handle, "TranB2H", "BE", headIn);
    }

    /** 销售退货单（AG） */
    public DataSet Get_AGInfo(IHandle handle, DataRow headIn) {
        return documents(handle, "TranB2H", "AG", headIn);
    }

    /** 零售退货单（AI） */
    public DataSet get_AIInfo(IHandle handle, DataRow headIn) {
        return documents(handle, "TranB2H", "AI", headIn);
    }

    /** 付款单（BG，表 TranA2H） */
    public DataSet Get_BGInfo(IHandle handle, DataRow headIn) {
        return documents(handle, "TranA2H", "BG", headIn);
    }

    /**
     * 本帐套单头表 table 中单别 tb、单据日期在 TBDate_From 至 TBDate_To（含当天）间的单据：TBNo_、TBDate_、
     * SalesCode_、TOriAmount_、Status_，按单号排序
     */
    static DataSet documents(IHandle handle, String table, String tb, DataRow headIn) {
        // The table name is written into the SQL text rather than bound, so callers pass fixed
        // names; the upper bound is the day after TBDate_To, so that whole day counts.
        return new ParamQuery(String.format("select TBNo_,TBDate_,SalesCode_,TOriAmount_,Status_ from %s"
                + " where CorpNo_=? and TB_=? and TBDate_>=? and TBDate_<date_add(?, interval 1 day) order by TBNo_", table),
                handle.getCorpNo(), tb, headIn.getString("TBDate_From"), headIn.getString("TBDate_To")).open().setOk();
    }
}
