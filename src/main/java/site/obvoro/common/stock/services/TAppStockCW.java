/*
 * Keeps per-warehouse safety stock in StockNum in step with each part's total safety stock in
 * PartInfo. updateTotalToChild puts any gap between the two into one chosen warehouse.
 * GetPartCWList lists the warehouses in use, and cleanAllChildCWCode zeroes every warehouse figure
 * of the book.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 分仓安全库存（表 StockNum，每个仓别每个商品一行）与总仓安全库存（PartInfo.SafeStock_）的同步
 */
@Component
public class TAppStockCW implements IService {

    /** 各商品总仓安全库存与分仓安全库存合计的差值，写入仓别 WHCode_ */
    public DataSet updateTotalToChild(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("仓别不允许为空", !headIn.hasValue("WHCode_"));
        // The left join keeps parts with no warehouse rows, where coalesce turns the missing sum
        // into 0; only parts whose total differs from the warehouse sum come back.
        DataSet parts = new ParamQuery("select p.Code_,p.SafeStock_-coalesce(sum(s.SafeStock_),0) as Diff_"
                + " from PartInfo p left join StockNum s on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_"
                + " where p.CorpNo_=? group by p.Code_,p.SafeStock_ having Diff_<>0", handle.getCorpNo()).open();
        // Example: a total of 100 and a warehouse sum of 70 give Diff_ 30. A new row for WHCode_
        // gets 30, or an existing row holding 10 becomes 40, so the sum then equals 100.
        for (DataRow part : parts)
            new ParamQuery("insert into StockNum (CorpNo_,CWCode_,PartCode_,SafeStock_) values (?,?,?,?)"
                    + " on duplicate key update SafeStock_=SafeStock_+?", handle.getCorpNo(),
                    headIn.getString("WHCode_"), part.getString("Code_"), part.getDouble("Diff_"),
                    part.getDouble("Diff_")).execute();
        return new DataSet().setOk();
    }

    /** 本帐套的各仓别 CWCode_ */
    public DataSet GetPartCWList(IHandle handle, DataRow headIn) {
        return new ParamQuery("select distinct CWCode_ from StockNum where CorpNo_=? order by CWCode_", handle.getCorpNo()).open()
                .setOk();
    }

    /** 本帐套全部分仓的安全库存清零 */
    public DataSet cleanAllChildCWCode(IHandle handle, DataRow headIn) {
        new ParamQuery("update StockNum set SafeStock_=0 where CorpNo_=?", handle.getCorpNo()).execute();
        return new DataSet().setOk();
    }
}
