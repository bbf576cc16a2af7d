package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 系统权限代码（表 s_sysproc）
 */
@Component
public class TAppSysProc implements IService {

    /** 权限代码的各分组 Group_ */
    public DataSet listGroup(IHandle handle, DataRow headIn) {
        return new ParamQuery("select distinct Group_ from s_sysproc where Group_<>'' order by Group_").open().setOk();
    }
}
