/*
 * Lists the calculation plans of the caller's corp with a parameterised query built in steps: corp
 * filter, an optional Used_ filter, then the ordering.
 */
package site.obvoro.common.hr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 薪资计算方案
 */
@Component
public class SvrSalaryCalculatePlan implements IService {

    /** 本帐套的方案 Code_、Name_，有 Used_ 时只取该使用状态 */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select Code_,Name_,Used_ from SalaryCalculatePlan where CorpNo_=?", handle.getCorpNo());
        // Without Used_ in headIn, plans of every usage state come back, sorted by Code_.
        if (headIn.hasValue("Used_"))
            query.add("and Used_=?", headIn.getInt("Used_"));
        return query.add("order by Code_").open().setOk();
    }
}
