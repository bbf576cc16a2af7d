package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 部门资料（s_dept）
 */
@Component
public class TAppDept implements IService {

    /** 本帐套的部门：Code_、Name_、Disable_；条件 Disable_（是否停用） */
    public DataSet Download(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select Code_,Name_,Disable_ from s_dept where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("Disable_"))
            query.add("and Disable_=?", headIn.getBoolean("Disable_"));
        return query.add("order by Code_").open().setOk();
    }
}
