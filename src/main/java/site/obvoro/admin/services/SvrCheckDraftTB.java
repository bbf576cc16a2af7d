/*
 * Reports draft documents of this corp dated within the last six months, taken from two head
 * tables. search counts them per document type and detail lists those of one type. Both wrap the
 * same DRAFTS union as derived table t, and an optional UserCode_ keeps only documents whose
 * AppUser_ matches.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 草稿单据检查：最近半年仍为草稿（Status_ 0）的单据（单头表 TranB1H、TranB2H）；有 UserCode_ 时只取其建立（AppUser_）的
 */
@Component
public class SvrCheckDraftTB implements IService {
    private static final String COLUMNS = "TB_,TBNo_,TBDate_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,Remark_";
    /**
     * The union holds two CorpNo_ placeholders, so every query built on it passes the corp number
     * twice before any other parameter; the six-month window is measured from the database's
     * now().
     */
    private static final String DRAFTS = "select " + COLUMNS + " from TranB1H where CorpNo_=? and Status_=0"
            + " and TBDate_>=date_sub(now(), interval 6 month) union all select " + COLUMNS + " from TranB2H"
            + " where CorpNo_=? and Status_=0 and TBDate_>=date_sub(now(), interval 6 month)";
    /**
     * Display names for known type codes; any other code is shown as the code itself.
     */
    private static final Map<String, String> NAMES = Map.of("BC", "销售单", "BE", "零售单", "AG", "销售退货单", "AI",
            "零售退货单");

    /** 各单别的草稿张数：TB_、TBName_、Num_、Remark_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select TB_,count(*) as Num_ from (" + DRAFTS + ") t", handle.getCorpNo(),
                handle.getCorpNo());
        // Added before group by and placed on the derived table, which is why it starts with
        // where.
        if (headIn.hasValue("UserCode_"))
            query.add("where AppUser_=?", headIn.getString("UserCode_"));
        // group by and order by must come after the optional where, so the order of the add calls
        // matters.
        DataSet dataOut = query.add("group by TB_ order by TB_").open();
        for (DataRow row : dataOut) {
            row.setValue("TBName_", NAMES.getOrDefault(row.getString("TB_"), row.getString("TB_")));
            row.setValue("Remark_", "最近半年尚未生效的草稿单");
        }
        // The loop leaves the cursor at the end, so it is reset before returning.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 单别 TB_ 的草稿单：TBNo_、TBDate_、更新与建档人员（及其姓名 UpdateName_、AppName_）、日期、Remark_，按单据日期排序 */
    @DataValidate(value = "TB_", name = "单据类别")
    public DataSet detail(IHandle handle, DataRow headIn) {
        // TB_ is already filtered in the where clause, so the optional user filter is appended
        // with and.
        ParamQuery query = new ParamQuery("select * from (" + DRAFTS + ") t where TB_=?", handle.getCorpNo(),
                handle.getCorpNo(), headIn.getString("TB_"));
        if (headIn.hasValue("UserCode_"))
            query.add("and AppUser_=?", headIn.getString("UserCode_"));
        DataSet dataOut = query.add("order by TBDate_,TBNo_").open();
        for (DataRow row : dataOut) {
            // Names come from the UserList cache, looked up for each row's two user codes.
            row.setValue("UpdateName_", UserList.getName(row.getString("UpdateUser_")));
            row.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        }
        dataOut.first();
        return dataOut.setOk();
    }
}
