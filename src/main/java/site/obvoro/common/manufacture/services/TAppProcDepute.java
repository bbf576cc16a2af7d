/*
 * Reads outsourced processing detail lines from t_procdepute_b for one department of the caller's
 * corp, with optional date bounds, sorted by part code.
 */
package site.obvoro.common.manufacture.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 外发加工单（表身 t_procdepute_b）
 */
@Component
public class TAppProcDepute implements IService {

    /** 外发给部门 DeptCode_ 的单身明细，单据日期 TBDate_From ~ TBDate_To；deleteRepeatData 时同一商品同一单价只取一笔 */
    @DataValidate(value = "DeptCode_", name = "部门代码")
    public DataSet Search_ProcDeputeBDetail(IHandle handle, DataRow headIn) {
        // With deleteRepeatData the select is distinct over part, description, spec, unit and
        // OriUP_, so two lines of one part at one price collapse into one row, and bill number,
        // line, date and quantity are not returned.
        String fields = headIn.getBoolean("deleteRepeatData") ? "distinct PartCode_,Desc_,Spec_,Unit_,OriUP_"
                : "TBNo_,It_,TBDate_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,Remark_";
        ParamQuery query = new ParamQuery("select " + fields + " from t_procdepute_b where CorpNo_=? and DeptCode_=?",
                handle.getCorpNo(), headIn.getString("DeptCode_"));
        // Each bound is inclusive and independent, so only From gives an open-ended range.
        if (headIn.hasValue("TBDate_From"))
            query.add("and TBDate_>=?", headIn.getString("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            query.add("and TBDate_<=?", headIn.getString("TBDate_To"));
        return query.add("order by PartCode_").open().setOk();
    }
}
