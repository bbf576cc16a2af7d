/*
 * Reads the content-change entries of one task from s_issue_apply_log. The public search takes the
 * task number from the request and calls the package-level helper, which SvrIssueApplyTotalLog
 * also uses. The helper runs the query with a status_log_ flag and passes the rows through
 * SvrIssueApplyTotalLog.names, which replaces user codes with user names.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 任务内容的变更日志（s_issue_apply_log 中 status_log_ 为 0 者）
 */
@Component
public class SvrIssueApplyDetailLog implements IService {

    /** 任务 apply_no_ 的各次内容变更：操作时间 change_time_、操作人员 change_user_、日志内容 content_ */
    @DataValidate(value = "apply_no_", name = "任务号")
    public DataSet search(IHandle handle, DataRow headIn) {
        return search(handle, headIn.getString("apply_no_"), false);
    }

    /**
     * statusLog false selects content changes and true selects status changes; either way rows
     * come back ordered by UID_.
     */
    static DataSet search(IHandle handle, String applyNo, boolean statusLog) {
        return SvrIssueApplyTotalLog.names(new ParamQuery("select apply_no_,change_time_,content_,change_user_,remark_ "
                + "from s_issue_apply_log where CorpNo_=? and apply_no_=? and status_log_=? order by UID_", handle.getCorpNo(),
                applyNo, statusLog).open());
    }
}
