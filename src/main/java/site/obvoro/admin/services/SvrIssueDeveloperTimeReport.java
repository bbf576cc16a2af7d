/*
 * Reports, for the week that contains date_, each auditor's available hours against the hours
 * spent under mark 2 flow entries started that week. It also gives the number of distinct orders
 * behind those hours and the share of available time used. The HOURS expression is shared:
 * COST_TIME sums it per order, and SvrIssueMine embeds COST_TIME.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.WeekDate;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 任务耗时统计：date_ 所在一周内，各工作人员可用的工作时间与其执行工单的实际耗时
 */
@Component
public class SvrIssueDeveloperTimeReport implements IService {

    /** 月亮标记 f（开始处理）至取消（未取消时至今）的小时数 */
    static final String HOURS = "round(timestampdiff(MINUTE,f.create_time_,ifnull(f.cancel_time_,now()))/6)/10";
    /** 工单 t 的耗时 cost_time_：其各月亮标记的小时数合计 */
    static final String COST_TIME = ",(select sum(" + HOURS + ") from s_issue_apply_flow f where f.CorpNo_=t.CorpNo_ "
            + "and f.apply_no_=t.apply_no_ and f.mark_=2) as cost_time_";

    /** 条件 dept_（所属部门，空为全部）；每行 user_code_、name_、developer_time_（每天可用时间乘以 5 个工作日）、
     * summary_time_（该周由其标记开始处理（月亮）的耗时合计，同 SvrIssueApply.searchTrackIssue）、time_proportion_（百分比）
     * 与 issue_total_ */
    @DataValidate(value = "date_", name = "查询日期")
    public DataSet execute(IHandle handle, DataRow headIn) {
        FastDate start = WeekDate.firstDayOfWeek(headIn.getFastDate("date_"));
        // The week runs from its first day to seven days later, and the query tests
        // create_time_>=start and <end, so all of the last day is included and the next week's
        // first day is not.
        Datetime end = start.inc(Datetime.DateType.Day, 7);
        // HOURS gives hours to one decimal place: 95 minutes gives round(95/6)=16, then 16/10=1.6.
        // Parameters bind in text order: start and end for summary_time_, start and end again for
        // issue_total_, then the company number. Available time is the daily develop_time_ times
        // 5.
        ParamQuery query = new ParamQuery("select a.review_user_ as user_code_,u.Name_ as name_,"
                + "ifnull(i.develop_time_,0)*5 as developer_time_,"
                + "(select ifnull(sum(" + HOURS + "),0) "
                + "from s_issue_apply_flow f where f.CorpNo_=a.CorpNo_ and f.mark_=2 and f.user_code_=a.review_user_ "
                + "and f.create_time_>=? and f.create_time_<?) as summary_time_,"
                + "(select count(distinct f.apply_no_) from s_issue_apply_flow f where f.CorpNo_=a.CorpNo_ and f.mark_=2 "
                + "and f.user_code_=a.review_user_ and f.create_time_>=? and f.create_time_<?) as issue_total_ "
                + "from s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ and u.Code_=a.review_user_ "
                + "left join s_issue_developer_info i on i.CorpNo_=a.CorpNo_ and i.user_code_=a.review_user_ "
                + "where a.CorpNo_=?", start, end, start, end, handle.getCorpNo());
        if (headIn.hasValue("dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_"));
        DataSet dataOut = query.add("order by a.UID_").open();
        for (DataRow row : dataOut) {
            double available = row.getDouble("developer_time_");
            // Percentage to two decimal places: 12.5 hours spent of 40 available gives
            // round(12.5*10000/40)=3125, then 3125/100.0=31.25. When available time is 0 the
            // result is 0, with no division.
            row.setValue("time_proportion_", available == 0 ? 0
                    : Math.round(row.getDouble("summary_time_") * 10000 / available) / 100.0);
        }
        return dataOut.setOk();
    }
}
