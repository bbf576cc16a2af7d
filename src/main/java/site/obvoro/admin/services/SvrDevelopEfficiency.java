/*
 * Counts issue tickets per employee and per department over a period. staff runs one grouped query
 * over the enabled users of the current book that have a department. It left-joins the tickets
 * each user is responsible for whose chosen date falls in the period, so employees with no tickets
 * still appear with zeros. byDept then folds those rows into one row per department.
 * getCountByDept and getCountByStaff call these two and add the field names their callers read,
 * and period supplies a default seven-day window.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.core.ParamQuery;

/**
 * 部门效率统计：在职员工（本帐套有所属部门的启用帐号）负责的、在统计期间提报的工单，按人员或部门统计
 */
@Component
public class SvrDevelopEfficiency implements IService {
    /**
     * These counts are normalized by staff and summed by byDept; the per-status task_ counts are
     * handled separately.
     */
    private static final String[] COUNTS = { "week_sum_", "finish_sum_", "unfinished_sum_", "time_out_sum_" };

    /** 各员工：dept_code_、dept_name_、user_code_、name_、总数 week_sum_、已上线 finish_sum_、未上线 unfinished_sum_、
     * 交期延误 time_out_sum_ 与各状态的数量 task_0 至 task_7；includeC 为假时不计 C 级工单 */
    static DataSet staff(IHandle handle, Datetime from, Datetime to, String deptCode, String userCode, boolean includeC) {
        // This overload counts tickets by their apply date.
        return staff(handle, from, to, deptCode, userCode, includeC, "apply_date_");
    }

    /** 同上，统计期间按工单的日期栏位 dateField（如提报日期 apply_date_、预计完成时间 schedule_time_） */
    static DataSet staff(IHandle handle, Datetime from, Datetime to, String deptCode, String userCode, boolean includeC,
            String dateField) {
        StringBuilder status = new StringBuilder();
        // This adds one task_N column per status, where N is the enum ordinal. sum over a
        // comparison counts the matching rows, and ifnull turns the null of an employee with no
        // tickets into 0.
        for (ApplyStatusEnum item : ApplyStatusEnum.values())
            status.append(String.format(",ifnull(sum(t.status_=%d),0) as task_%d", item.ordinal(), item.ordinal()));
        // The date and level conditions sit in the join, not in the where clause, so they filter
        // tickets without dropping employees, whose count(t.UID_) is then 0. dateField is pasted
        // into the SQL text, so it must be a column name. The upper bound is the day after to,
        // compared with <, so the whole end date counts.
        ParamQuery query = new ParamQuery("select u.DeptCode_ as dept_code_,d.Name_ as dept_name_,u.Code_ as user_code_,"
                + "u.Name_ as name_,count(t.UID_) as week_sum_,ifnull(sum(" + SvrIssueInfo.FINISHED
                + "),0) as finish_sum_,ifnull(sum(not " + SvrIssueInfo.FINISHED + "),0) as unfinished_sum_,ifnull(sum("
                + SvrIssueInfo.DELAYED + "),0) as time_out_sum_" + status + " from s_userinfo u left join s_dept d on "
                + "d.CorpNo_=u.CorpNo_ and d.Code_=u.DeptCode_ left join s_issue_apply_total t on t.CorpNo_=u.CorpNo_ and "
                + "t.duty_user_=u.Code_ and t." + dateField + ">=? and t." + dateField + "<?" + (includeC ? "" : " and ifnull(t.level_,'')<>'C'")
                + " where u.CorpNo_=? and u.Enabled_=1 and ifnull(u.DeptCode_,'')<>''", from, to.inc(Datetime.DateType.Day, 1),
                handle.getCorpNo());
        // Both codes must be non-null, and an empty one means no filter.
        if (!deptCode.isEmpty())
            query.add("and u.DeptCode_=?", deptCode);
        if (!userCode.isEmpty())
            query.add("and u.Code_=?", userCode);
        DataSet dataOut = query.add("group by u.DeptCode_,d.Name_,u.Code_,u.Name_ order by u.DeptCode_,u.Code_").open();
        for (DataRow row : dataOut) {
            // Each sum is rewritten through getInt so the counts are stored as integers.
            for (String field : COUNTS)
                row.setValue(field, row.getInt(field));
            for (ApplyStatusEnum item : ApplyStatusEnum.values())
                row.setValue("task_" + item.ordinal(), row.getInt("task_" + item.ordinal()));
        }
        return dataOut;
    }

    /** 各部门：部门人数 dept_num_、staff 各数量的合计，以及任务最多 week_max_、最少 week_min_ 与完成最少 finish_min_ 的
     * 员工姓名（*_name_）与其数量 */
    static DataSet byDept(DataSet staff) {
        DataSet dataOut = new DataSet();
        for (DataRow row : staff) {
            // locate also moves the current row, so dept below is this department's row whether it
            // was just found or just appended; input order does not matter.
            if (!dataOut.locate("dept_code_", row.getString("dept_code_")))
                dataOut.append().current().setValue("dept_code_", row.getString("dept_code_"))
                        .setValue("dept_name_", row.getString("dept_name_")).setValue("dept_num_", 0);
            DataRow dept = dataOut.current();
            // dept_num_ is 0 only for a fresh department, so its first employee seeds the maximum
            // and both minimums.
            boolean first = dept.getInt("dept_num_") == 0;
            dept.setValue("dept_num_", dept.getInt("dept_num_") + 1);
            for (String field : COUNTS)
                dept.setValue(field, dept.getInt(field) + row.getInt(field));
            for (ApplyStatusEnum item : ApplyStatusEnum.values())
                dept.setValue("task_" + item.ordinal(), dept.getInt("task_" + item.ordinal()) + row.getInt("task_" + item.ordinal()));
            // Only a strictly larger or smaller count replaces the name, so ties keep the earlier
            // employee. Example: counts 5, 8, 8 give week_max_ 8 with the second employee's name
            // and week_min_ 5.
            if (first || row.getInt("week_sum_") > dept.getInt("week_max_"))
                dept.setValue("week_max_", row.getInt("week_sum_")).setValue("week_max_name_", row.getString("name_"));
            if (first || row.getInt("week_sum_") < dept.getInt("week_min_"))
                dept.setValue("week_min_", row.getInt("week_sum_")).setValue("week_min_name_", row.getString("name_"));
            if (first || row.getInt("finish_sum_") < dept.getInt("finish_min_"))
                dept.setValue("finish_min_", row.getInt("finish_sum_")).setValue("finish_min_name_", row.getString("name_"));
        }
        // The cursor is moved back to the first department after the loop.
        dataOut.first();
        return dataOut;
    }

    /** 条件 dept_code_、提报日期 start_date_ 至 end_date_、include_（含C级）；每个部门各状态的数量 task_0 至 task_7、
     * 总任务数 task_total_ 与未上线数 not_online_ */
    @DataValidate(value = "start_date_", name = "开始日期")
    @DataValidate(value = "end_date_", name = "截止日期")
    public DataSet getCountByDept(IHandle handle, DataRow headIn) {
        // No user filter is passed, so every employee of the chosen department, or of all
        // departments when none is given, is counted.
        DataSet dataOut = byDept(staff(handle, headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"),
                headIn.getString("dept_code_"), "", headIn.getBoolean("include_")));
        for (DataRow row : dataOut)
            row.setValue("task_total_", row.getInt("week_sum_")).setValue("not_online_", row.getInt("unfinished_sum_"));
        return dataOut.setOk();
    }

    /** 条件 usercode_、提报日期 start_date_ 至 end_date_、include_（含C级）；每个员工的部门 dept_name_、姓名 assignee__name、
     * 总任务数 task_total_、已上线 task_done_ 与未上线 task_undone_ */
    @DataValidate(value = "start_date_", name = "开始日期")
    @DataValidate(value = "end_date_", name = "截止日期")
    public DataSet getCountByStaff(IHandle handle, DataRow headIn) {
        // No department filter is passed here; usercode_ narrows the result to one employee when
        // given.
        DataSet dataOut = staff(handle, headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"), "",
                headIn.getString("usercode_"), headIn.getBoolean("include_"));
        for (DataRow row : dataOut)
            row.setValue("assignee__name", row.getString("name_")).setValue("task_total_", row.getInt("week_sum_"))
                    .setValue("task_done_", row.getInt("finish_sum_")).setValue("task_undone_", row.getInt("unfinished_sum_"));
        return dataOut.setOk();
    }

    /** 统计期间：start_date_ 至 end_date_，未给时为最近七天 */
    static FastDate[] period(DataRow headIn) {
        // Without end_date_ the window ends today, and without start_date_ it starts six days
        // before the end, so both ends together cover seven days: an end on day 10 gives a start
        // on day 4.
        FastDate end = headIn.hasValue("end_date_") ? headIn.getFastDate("end_date_") : new FastDate();
        return new FastDate[] { headIn.hasValue("start_date_") ? headIn.getFastDate("start_date_")
                : end.inc(Datetime.DateType.Day, -6), end };
    }
}
