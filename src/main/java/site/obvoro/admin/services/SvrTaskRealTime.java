/*
 * Reports what the auditors are working on. searchCount gives the number of reviewed A-level
 * applications and how many of them carry an open start-handling mark. search lists each auditor
 * with the applications they have marked and not cancelled. searchDailyProgress builds one column
 * per day holding the first mark time and the last cancel time. All three read flow rows of the
 * caller's company; the first two read only rows with mark_ equal to HANDLE and no cancel_time_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.core.ParamQuery;

/**
 * 任务实时进度：各工作人员（s_issue_auditor）以月亮标记（开始处理，s_issue_apply_flow 的 mark_ 2）正在处理的工单
 */
@Component
public class SvrTaskRealTime implements IService {
    /** 开始处理的标记 */
    private static final int HANDLE = 2;

    /** head：已复核的 A 级工单数 total，与其中正在处理的数量 handle */
    public DataSet searchCount(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // total counts distinct reviewed A applications. The left join keeps applications that
        // have no open mark, and count(distinct f.apply_no_) skips their null. So 5 applications
        // of which 2 have open marks give total 5 and handle 2, and an application with two open
        // marks still counts once. The single result row is copied into the head.
        dataOut.head().copyValues(new ParamQuery("select count(distinct t.apply_no_) as total,count(distinct f.apply_no_) as handle "
                + "from s_issue_apply_total t left join s_issue_apply_flow f on f.CorpNo_=t.CorpNo_ and "
                + "f.apply_no_=t.apply_no_ and f.mark_=? and f.cancel_time_ is null where t.CorpNo_=? and t.level_='A' "
                + "and t.status_=?", HANDLE, handle.getCorpNo(), ApplyStatusEnum.已复核.ordinal()).open().current());
        return dataOut.setOk();
    }

    /** 各工作人员 review_user_、name_、部门 dept_ 与其处理中的工单（无则只有人员）；条件 dept_（部门代码）、workname_（人员） */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The joins start from s_issue_auditor, so an auditor with no open mark still appears once
        // with empty application fields. An auditor with several open marks gets one row per mark.
        ParamQuery query = new ParamQuery("select d.Name_ as dept_,a.review_user_,u.Name_ as name_,t.apply_no_,t.level_,"
                + "t.title_,t.duration_" + SvrIssueDeveloperTimeReport.COST_TIME
                + " from s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ "
                + "and u.Code_=a.review_user_ left join s_dept d on d.CorpNo_=a.CorpNo_ and d.Code_=u.DeptCode_ "
                + "left join s_issue_apply_flow f on f.CorpNo_=a.CorpNo_ and f.user_code_=a.review_user_ and f.mark_=? "
                + "and f.cancel_time_ is null left join s_issue_apply_total t on t.CorpNo_=f.CorpNo_ and "
                + "t.apply_no_=f.apply_no_ where a.CorpNo_=?", HANDLE, handle.getCorpNo());
        // Each optional filter is appended only when it is given. The input dept_ is matched
        // against the user's department code, while the dept_ column returned is the department
        // name.
        if (headIn.hasValue("dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_"));
        if (headIn.hasValue("workname_"))
            query.add("and a.review_user_=?", headIn.getString("workname_"));
        // Rows are ordered by department, then by auditor order, then by the time each mark was
        // made.
        return query.add("order by u.DeptCode_,a.UID_,f.create_time_").open().setOk();
    }

    /** 各工作人员（条件 DeptCode_、review_user_）在 start_date_ 至 end_date_ 每天的“最早标记时间 - 最晚取消时间”，
     * 以日期为栏位名；当天的标记未取消时取消时间为 xx:xx */
    @DataValidate(value = "start_date_", name = "起始日期")
    @DataValidate(value = "end_date_", name = "截止日期")
    public DataSet searchDailyProgress(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select d.Name_ as DeptName_,a.review_user_,u.Name_ as review_name_ from "
                + "s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ and u.Code_=a.review_user_ left join "
                + "s_dept d on d.CorpNo_=a.CorpNo_ and d.Code_=u.DeptCode_ where a.CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            query.add("and u.DeptCode_=?", headIn.getString("DeptCode_"));
        if (headIn.hasValue("review_user_"))
            query.add("and a.review_user_=?", headIn.getString("review_user_"));
        // This gives one row per listed auditor; the per-day columns are added in the loop below.
        DataSet dataOut = query.add("order by u.DeptCode_,a.UID_").open();
        // Flow rows are grouped by user and calendar day with no mark_ filter. open_ counts the
        // marks of that day that are still uncancelled or were cancelled on a later day. The upper
        // bound is the day after end_date_ and is exclusive, so the whole end day is included.
        DataSet marks = new ParamQuery("select user_code_,date(create_time_) as date_,date_format(min(create_time_),'%H:%i') "
                + "as first_,date_format(max(cancel_time_),'%H:%i') as last_,sum(cancel_time_ is null or "
                + "date(cancel_time_)>date(create_time_)) as open_ from s_issue_apply_flow where CorpNo_=? and "
                + "create_time_>=? and create_time_<? group by user_code_,date(create_time_)", handle.getCorpNo(),
                headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_").inc(Datetime.DateType.Day, 1)).open();
        for (DataRow mark : marks) {
            // Users who are not among the listed auditors are skipped. locate moves the cursor, so
            // setValue writes to that auditor's row under a column named by the date. A day with
            // first mark 09:05 and one mark left open gives "09:05 - xx:xx".
            if (dataOut.locate("review_user_", mark.getString("user_code_")))
                dataOut.setValue(mark.getFastDate("date_").toString(), String.format("%s - %s", mark.getString("first_"),
                        mark.getInt("open_") > 0 ? "xx:xx" : mark.getString("last_")));
        }
        return dataOut.setOk();
    }
}
