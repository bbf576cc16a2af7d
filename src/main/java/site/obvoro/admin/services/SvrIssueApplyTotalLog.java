/*
 * Reads the status-change entries of one task by calling SvrIssueApplyDetailLog.search with the
 * status flag set. It also holds the names helper, which both log services use to turn user codes
 * into names.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;

/**
 * 任务状态的变更日志（s_issue_apply_log 中 status_log_ 为 1 者）
 */
@Component
public class SvrIssueApplyTotalLog implements IService {

    /** 任务 apply_no_ 的各次状态变更：处理时间 change_time_、处理进度 content_、操作人员 change_user_、备注 remark_ */
    @DataValidate(value = "apply_no_", name = "任务号")
    public DataSet searchStatusLog(IHandle handle, DataRow headIn) {
        return SvrIssueApplyDetailLog.search(handle, headIn.getString("apply_no_"), true);
    }

    /**
     * Rewrites change_user_ in place on each row, from user code to user name through UserList,
     * then marks the set OK and returns the same set it was given.
     */
    static DataSet names(DataSet dataSet) {
        for (DataRow row : dataSet)
            row.setValue("change_user_", UserList.getName(row.getString("change_user_")));
        return dataSet.setOk();
    }
}
