/*
 * Lists the work orders whose planned finish time falls inside the requested date range, for the
 * weekly work-plan report. It builds one ParamQuery from shared column and FROM fragments, appends
 * optional filters, and sorts the rows by planned time. SvrIssueMine.marks then adds the current
 * user's marks to the rows before they are returned.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 工作计划周报：预计完成时间在 date_from_ 至 date_to_ 之间的工单，连同责任部门 duty_dept_name_、责任人员 duty_user_name_、
 * 项目名称 project_name_ 与当前用户未取消的三种标记 type1_、type2_、type3_（s_issue_apply_flow 的 mark_）；条件 dept_（责任部门）、
 * status_（-1 为未上线）、duty_user_
 */
@Component
public class SvrIssueWeeklyReport implements IService {

    @DataValidate(value = "date_from_", name = "起始日期")
    @DataValidate(value = "date_to_", name = "截止日期")
    public DataSet execute(IHandle handle, DataRow headIn) {
        // The upper bound is date_to_ plus one day, compared with "<", so every time on the end
        // day is included. A date_to_ of a Friday becomes Saturday midnight. String.replace
        // rewrites each " where " in SvrIssueInfo.FROM, which places the project left join ahead
        // of FROM's conditions.
        ParamQuery query = new ParamQuery("select t.apply_no_,t.title_,t.status_,t.level_,t.schedule_time_,t.duration_,"
                + "t.practical_time_,d.Name_ as duty_dept_name_,u.Name_ as duty_user_name_,"
                + "p.name_ as project_name_" + SvrIssueDeveloperTimeReport.COST_TIME
                + SvrIssueInfo.FROM.replace(" where ", " left join s_issue_project p on "
                + "p.CorpNo_=t.CorpNo_ and p.code_=t.project_ where ") + " and t.schedule_time_>=? and t.schedule_time_<?",
                handle.getCorpNo(), headIn.getFastDate("date_from_"), headIn.getFastDate("date_to_").inc(Datetime.DateType.Day, 1));
        // The department filter matches the responsible user's department (u.DeptCode_), not a
        // department column on the work order.
        if (headIn.hasValue("dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_"));
        // The "-1" test must come before hasValue, or "-1" would be taken as a literal status and
        // match status_=-1.
        if ("-1".equals(headIn.getString("status_")))
            query.add("and not " + SvrIssueInfo.FINISHED);
        else if (headIn.hasValue("status_"))
            query.add("and t.status_=?", headIn.getInt("status_"));
        if (headIn.hasValue("duty_user_"))
            query.add("and t.duty_user_=?", headIn.getString("duty_user_"));
        // ParamQuery.add returns the query, so the ordering clause and open() can be chained.
        DataSet dataOut = query.add("order by t.schedule_time_").open();
        SvrIssueMine.marks(handle, dataOut);
        return dataOut.setOk();
    }
}
