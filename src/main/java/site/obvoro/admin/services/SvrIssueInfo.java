/*
 * Produces task statistics grouped by the responsible user's department. FROM joins orders to
 * users and departments. FINISHED and DELAYED are SQL fragments used both by the grouped summary
 * and by the list methods. Each list method passes its fragment to the private search, so every
 * list uses the same test as its column in the summary.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.core.ParamQuery;

/**
 * 任务统计（FrmIssueStatistical）：工单（s_issue_apply_total t）按其责任人（s_userinfo u）的所属部门（s_dept d）统计
 */
@Component
public class SvrIssueInfo implements IService {
    /** 工单连同其责任人与部门，条件为当前帐套 */
    static final String FROM = " from s_issue_apply_total t left join s_userinfo u on u.CorpNo_=t.CorpNo_ and "
            + "u.Code_=t.duty_user_ left join s_dept d on d.CorpNo_=t.CorpNo_ and d.Code_=u.DeptCode_ where t.CorpNo_=?";
    /** 已上线（或其后的状态）的工单 */
    static final String FINISHED = "t.status_>=" + ApplyStatusEnum.已上线.ordinal();
    /** 交期延误（1 或 0）：上线时间（未上线时为现在）晚于预计完成当日 */
    static final String DELAYED = "ifnull(t.schedule_time_ is not null and if(" + FINISHED + ",t.practical_time_,now())"
            + ">=date(t.schedule_time_)+interval 1 day,0)";

    /** 各部门（duty_dept_ 为空时全部，无责任部门的列于最后）的总任务数 total、近七天新增 sevenadd、待完成 unfinish、
     * 交期正常 normal、交期延误 delay、平均延误天数 avgdelay 与平均完成天数 avgnormal */
    public DataSet searchIssueStatistical(IHandle handle, DataRow headIn) {
        // MySQL sums a true test as 1, so sum(condition) counts matching orders. An average over a
        // case with no else skips the orders that do not match, and ifnull turns an empty average
        // into 0. DELAYED compares against the day after schedule_time_: due on the 10th and
        // online at 18:00 that day is on time, while online on the 11th is late. An order with no
        // schedule_time_ counts as on time.
        ParamQuery query = new ParamQuery("select ifnull(d.Name_,'') as dept,count(*) as total,"
                + "sum(t.create_time_>=now()-interval 7 day) as sevenadd,sum(not " + FINISHED + ") as unfinish,sum("
                + DELAYED + "=0) as normal,sum(" + DELAYED + ") as delay,ifnull(round(avg(case when " + DELAYED
                + " then datediff(if(" + FINISHED + ",t.practical_time_,now()),t.schedule_time_) end),1),0) as avgdelay,"
                + "ifnull(round(avg(case when " + FINISHED + " then datediff(t.practical_time_,t.create_time_) end),1),0)"
                + " as avgnormal" + FROM, handle.getCorpNo());
        if (headIn.hasValue("duty_dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("duty_dept_"));
        // Named departments come first in name order and the blank-name group comes last, since
        // ifnull(d.Name_,'')='' is 0 for named rows and 1 for the blank one.
        DataSet dataOut = query.add("group by ifnull(d.Name_,'') order by ifnull(d.Name_,'')='',ifnull(d.Name_,'')").open();
        // Rewrites the four summed counts as int values, whatever numeric type the driver returned
        // for them.
        for (DataRow row : dataOut)
            for (String field : new String[] { "sevenadd", "unfinish", "normal", "delay" })
                row.setValue(field, row.getInt(field));
        return dataOut.setOk();
    }

    public DataSet searchTotal(IHandle handle, DataRow headIn) {
        return search(handle, headIn, "1=1");
    }

    public DataSet searchSevenAdd(IHandle handle, DataRow headIn) {
        return search(handle, headIn, "t.create_time_>=now()-interval 7 day");
    }

    public DataSet searchUnfinish(IHandle handle, DataRow headIn) {
        return search(handle, headIn, "not " + FINISHED);
    }

    /**
     * Uses the same test as the normal column, so orders with no schedule are listed here too.
     */
    public DataSet searchNomal(IHandle handle, DataRow headIn) {
        return search(handle, headIn, DELAYED + "=0");
    }

    /**
     * DELAYED is 0 or 1, so =1 picks exactly the orders counted in the delay column.
     */
    public DataSet searchDelay(IHandle handle, DataRow headIn) {
        return search(handle, headIn, DELAYED + "=1");
    }

    /** 符合 condition 的工单，条件 dept_code_（责任部门），至多 MaxRecord_ 笔 */
    private DataSet search(IHandle handle, DataRow headIn, String condition) {
        // condition is added as raw SQL text; only the fixed fragments of this class are passed in
        // by the callers above.
        ParamQuery query = new ParamQuery("select t.level_,t.project_,t.apply_no_,t.title_,t.type_,t.apply_no_ as issue_,"
                + "u.DeptCode_ as dept_code_,d.Name_ as dept_code__name,t.duty_user_,u.Name_ as assignee__name,"
                + "t.apply_user_ as applicant__name,t.apply_date_ as filing_date_,t.schedule_time_,t.practical_time_,"
                + "t.status_" + FROM + " and " + condition, handle.getCorpNo());
        // The lists filter on dept_code_, while the summary filters on duty_dept_.
        if (headIn.hasValue("dept_code_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_code_"));
        query.add("order by t.create_time_ desc");
        // A MaxRecord_ of zero or less adds no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        return query.open().setOk();
    }
}
