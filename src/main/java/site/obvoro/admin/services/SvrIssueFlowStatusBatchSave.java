/*
 * Saves, for each submitted row, whether a reviewer handles a given task status. Each row is keyed
 * by company, review_user_ and apply_status_. It is updated in place and inserted only when the
 * update touched no row.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 工作人员负责的任务状态（s_issue_flow_status）：每行 review_user_、apply_status_ 与使用状态 used_
 */
@Component
public class SvrIssueFlowStatusBatchSave implements IService {

    public boolean execute(IHandle handle, DataSet dataIn) {
        for (DataRow row : dataIn) {
            // The three key values are gathered once, so the update and the fallback insert bind
            // exactly the same ones.
            Object[] key = { handle.getCorpNo(), row.getString("review_user_"), row.getInt("apply_status_") };
            if (new ParamQuery("update s_issue_flow_status set used_=? where CorpNo_=? and review_user_=? and apply_status_=?",
                    row.getInt("used_"), key[0], key[1], key[2]).execute() == 0)
                new ParamQuery("insert into s_issue_flow_status (CorpNo_,review_user_,apply_status_,used_) values (?,?,?,?)",
                        key[0], key[1], key[2], row.getInt("used_")).execute();
        }
        return true;
    }
}
