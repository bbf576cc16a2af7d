/*
 * Lists the positions of the caller's corp by building a parameterised query in steps: corp
 * filter, an optional Enable_ filter, then the ordering.
 */
package site.obvoro.common.hr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 职位档案
 */
@Component
public class SvrPhrPosition implements IService {

    /** 本帐套的职位 Name_，有 Enable_ 时只取该启用状态 */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select Name_,Enable_ from PhrPosition where CorpNo_=?", handle.getCorpNo());
        // hasValue gates the filter, so leaving Enable_ out returns positions of every state.
        if (headIn.hasValue("Enable_"))
            query.add("and Enable_=?", headIn.getInt("Enable_"));
        return query.add("order by UID_").open().setOk();
    }
}
