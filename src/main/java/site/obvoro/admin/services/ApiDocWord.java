/*
 * Lists terms from the SvrDocWord table, optionally filtered by text and capped by MaxRecord_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 系统名词的查询
 */
@Component
public class ApiDocWord implements IService {

    /** 名称或描述含查询条件 SearchText_ 的名词 UID_、name_、desc_，按名词ID排列，最多 MaxRecord_ 笔 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The "where 1=1" lets each optional condition below start with "and".
        ParamQuery query = new ParamQuery(String.format("select UID_,name_,desc_ from %s where 1=1", SvrDocWord.TABLE));
        if (headIn.hasValue("SearchText_")) {
            // Trimmed and wrapped in % for a substring match, e.g. " tax " becomes "%tax%".
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            query.add("and (name_ like ? or desc_ like ?)", text, text);
        }
        query.add("order by UID_");
        // A missing, zero or negative MaxRecord_ adds no limit, so every matching row is returned.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }
}
