/*
 * Exposes task search as a service of its own by handing the request row unchanged to
 * SvrIssueApply.search and returning the data set it builds.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 任务的查询（条件同 SvrIssueApply.search）
 */
@Component
public class SvrIssueApplyBase implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        return new SvrIssueApply().search(handle, headIn);
    }
}
