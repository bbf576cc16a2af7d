/*
 * Maintains each auditor's daily available working hours. search lists every row of
 * s_issue_auditor with the user's name, mobile, department and stored develop_time_. batchSave
 * parses each submitted time and writes it with an update, falling back to an insert when the
 * update reports no changed row.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 工作人员登记：各工作人员（s_issue_auditor）每天可用的工作时间（s_issue_developer_info）
 */
@Component
public class SvrIssueDeveloperInfoBase implements IService {

    /** 各工作人员的 user_code_、name_、mobile_、dept_name_ 与 develop_time_；条件 duty_dept_（所属部门） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Left joins keep auditors who have no user, department or hours row; a missing hours row
        // shows as 0.
        ParamQuery query = new ParamQuery("select a.review_user_ as user_code_,u.Name_ as name_,u.Mobile_ as mobile_,"
                + "d.Name_ as dept_name_,ifnull(i.develop_time_,0) as develop_time_ from s_issue_auditor a "
                + "left join s_userinfo u on u.CorpNo_=a.CorpNo_ and u.Code_=a.review_user_ "
                + "left join s_dept d on d.CorpNo_=a.CorpNo_ and d.Code_=u.DeptCode_ "
                + "left join s_issue_developer_info i on i.CorpNo_=a.CorpNo_ and i.user_code_=a.review_user_ "
                + "where a.CorpNo_=?", handle.getCorpNo());
        // The department filter tests u.DeptCode_, so when it is given, auditors with no matching
        // user row drop out.
        if (headIn.hasValue("duty_dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("duty_dept_"));
        return query.add("order by a.UID_").open().setOk();
    }

    /** 每行 user_code_ 与其每天可用的工作时间 develop_time_（小时） */
    public boolean batchSave(IHandle handle, DataSet dataIn) throws WorkingException {
        for (DataRow row : dataIn) {
            double time;
            try {
                // The text is trimmed before parsing, so " 7.5 " gives 7.5. A non-number stops the
                // loop with the raw value in the message, after earlier rows of the same batch
                // have already been written.
                time = Double.parseDouble(row.getString("develop_time_").trim());
            } catch (NumberFormatException e) {
                throw new WorkingException("可用工作时间不是数字：%s", row.getString("develop_time_"));
            }
            if (new ParamQuery("update s_issue_developer_info set develop_time_=? where CorpNo_=? and user_code_=?", time,
                    handle.getCorpNo(), row.getString("user_code_")).execute() == 0)
                new ParamQuery("insert into s_issue_developer_info (CorpNo_,user_code_,develop_time_) values (?,?,?)",
                        handle.getCorpNo(), row.getString("user_code_"), time).execute();
        }
        return true;
    }
}
