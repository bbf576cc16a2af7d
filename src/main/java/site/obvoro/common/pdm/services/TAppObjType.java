/*
 * Service that reads object categories from s_objtype, returning either the children of one parent
 * or every category at one level.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 往来对象分类
 */
@Component
public class TAppObjType implements IService {

    /** 上级 PCode_ 的下级分类，或层级 Level_ 的分类：Code_、Name_、Remark_ */
    public DataSet GetTypeList(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select Code_,Name_,Remark_ from s_objtype where");
        // PCode_ takes precedence; Level_ is used only when PCode_ is absent.
        if (headIn.hasValue("PCode_"))
            query.add("PCode_=?", headIn.getString("PCode_"));
        else
            query.add("Level_=?", headIn.getInt("Level_"));
        return query.add("order by Code_").open().setOk();
    }
}
