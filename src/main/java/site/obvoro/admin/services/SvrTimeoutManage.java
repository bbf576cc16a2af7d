/*
 * Reads monitoring tables for the admin pages. search aggregates timing records per entry, and
 * summary and monitoring both go through countByDay for a seven-day count of slow calls. list and
 * delete act on one entry's records, serviceCount and serviceCountDetail total call counts, and
 * searchUrlError lists missing-page addresses. Each method builds its query from optional request
 * fields and returns the opened data set; delete is the one method that removes data.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.LocalDate;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TimeoutServiceEntity;
import site.obvoro.common.admin.entity.TimeoutServiceEntity.LogType;
import site.obvoro.common.core.ParamQuery;

/**
 * 超时服务（表 s_timeout_service）、服务调用次数（表 s_service_count）与访问不存在页面的网址（表 s_url_error）的查询
 */
@Component
public class SvrTimeoutManage implements IService {
    /**
     * Indexed by the DayOfWeek ordinal, where Monday is 0 and Sunday is 6, so WEEKS[0] is Monday's
     * label.
     */
    private static final String[] WEEKS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

    /** 日期 DateFrom_ 至 DateTo_ 各入口 Name_ 的最长 MaxTimer_、最短 MiniTimer_、平均 AvgTimer_ 耗时与次数 Times_，可选入口类型 Type_ 与代码 SearchText_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Dates are compared by day with between, so both ends are included. Timer_ statistics are
        // grouped per entry name and type.
        ParamQuery query = new ParamQuery("select Name_,Type_,max(Timer_) as MaxTimer_,min(Timer_) as MiniTimer_,"
                + "round(avg(Timer_)) as AvgTimer_,count(*) as Times_ from " + TimeoutServiceEntity.TABLE
                + " where date(CreateTime_) between ? and ?", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        if (headIn.hasValue("Type_"))
            query.add("and Type_=?", headIn.getInt("Type_"));
        // The search text is trimmed and wrapped in %, so it matches anywhere in the name.
        if (headIn.hasValue("SearchText_"))
            query.add("and Name_ like ?", "%" + headIn.getString("SearchText_").trim() + "%");
        // The most called entries come first, with ties broken by name.
        return query.add("group by Name_,Type_ order by Times_ desc,Name_").open().setOk();
    }

    /** 入口类型 Type_ 最近 7 天每日（Date_、Week_）耗时 1、3、6、9 秒以上的次数 Timer1_、Timer3_、Timer6_、Timer9_ */
    public DataSet summary(IHandle handle, DataRow headIn) {
        // Type_ comes from the request here, while monitoring fixes it to the form type.
        return countByDay(headIn.getInt("Type_"));
    }

    /** 页面最近 7 天每日的耗时次数，同 summary */
    public DataSet monitoring(IHandle handle, DataRow headIn) {
        return countByDay(LogType.Form.ordinal());
    }

    private DataSet countByDay(int type) {
        // Timer_ is counted in half-open millisecond bands: 2999 falls in Timer1_, 3000 in
        // Timer3_, 9000 and above in Timer9_, and anything under 1000 in none. The window starts
        // at midnight six days ago, which gives seven calendar days including today.
        DataSet days = new ParamQuery("select date_format(CreateTime_,'%Y-%m-%d') as Date_,sum(Timer_>=1000 and Timer_<3000) as Timer1_,"
                + "sum(Timer_>=3000 and Timer_<6000) as Timer3_,sum(Timer_>=6000 and Timer_<9000) as Timer6_,"
                + "sum(Timer_>=9000) as Timer9_ from " + TimeoutServiceEntity.TABLE
                + " where Type_=? and CreateTime_>=curdate()-interval 6 day group by date(CreateTime_)", type).open();
        DataSet dataOut = new DataSet();
        // Builds seven rows from today backwards, so a day without records still appears with all
        // counts at 0.
        for (int i = 0; i < 7; i++) {
            LocalDate date = LocalDate.now().minusDays(i);
            DataRow row = dataOut.append().current();
            // Date_ uses the same yyyy-MM-dd form as the query, so locate can match it.
            row.setValue("Date_", date.toString());
            row.setValue("Week_", date + " " + WEEKS[date.getDayOfWeek().ordinal()]);
            // locate leaves the cursor on the matching day, which getInt then reads.
            boolean found = days.locate("Date_", date.toString());
            for (String field : new String[] { "Timer1_", "Timer3_", "Timer6_", "Timer9_" })
                row.setValue(field, found ? days.getInt(field) : 0);
        }
        return dataOut.setOk();
    }

    /** 入口 Name_ 在日期 DateFrom_ 至 DateTo_ 的各笔记录，可选查询条件 SearchText_（帐套、用户或数据） */
    @DataValidate(value = "Name_", name = "服务代码")
    public DataSet list(IHandle handle, DataRow headIn) {
        // Returns all records of one entry. The date range applies only when DateFrom_ is given,
        // and DateTo_ is then used as its other end.
        ParamQuery query = new ParamQuery("select IP_,Hostname_,CreateTime_,CorpNo_,UserCode_,Timer_,DataIn_ from "
                + TimeoutServiceEntity.TABLE + " where Name_=?", headIn.getString("Name_"));
        if (headIn.hasValue("DateFrom_"))
            query.add("and date(CreateTime_) between ? and ?", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_").trim() + "%";
            // The same trimmed pattern is tried against company, user and input data, and a record
            // matches when any one of them contains it.
            query.add("and (CorpNo_ like ? or UserCode_ like ? or DataIn_ like ?)", text, text, text);
        }
        return query.add("order by CreateTime_ desc").open().setOk();
    }

    /** 删除入口 Name_ 的全部记录 */
    @DataValidate(value = "Name_", name = "服务代码")
    public DataSet delete(IHandle handle, DataRow headIn) {
        // Removes every record of the entry, whatever its date.
        new ParamQuery("delete from " + TimeoutServiceEntity.TABLE + " where Name_=?", headIn.getString("Name_")).execute();
        return new DataSet().setOk();
    }

    /** 日期 date_from_ 至 date_to_ 各服务 service_ 的调用次数 sum_，可选服务 service_（部分代码） */
    public DataSet serviceCount(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select service_,sum(sum_) as sum_ from s_service_count where date_ between ? and ?",
                headIn.getString("date_from_"), headIn.getString("date_to_"));
        // The service name is matched partially here, while serviceCountDetail matches it exactly.
        if (headIn.hasValue("service_"))
            query.add("and service_ like ?", "%" + headIn.getString("service_").trim() + "%");
        return query.add("group by service_ order by sum_ desc,service_").open().setOk();
    }

    /** 服务 service_ 在日期 date_from_ 至 date_to_ 各方法 function_ 的调用次数 sum_ */
    public DataSet serviceCountDetail(IHandle handle, DataRow headIn) {
        // Without service_ the breakdown covers every service, with one row per service and
        // method.
        ParamQuery query = new ParamQuery("select service_,function_,sum(sum_) as sum_ from s_service_count where date_ between ? and ?",
                headIn.getString("date_from_"), headIn.getString("date_to_"));
        if (headIn.hasValue("service_"))
            query.add("and service_=?", headIn.getString("service_"));
        return query.add("group by service_,function_ order by sum_ desc,service_,function_").open().setOk();
    }

    /** 日期 date_from_ 至 date_to_ 首次访问的不存在页面的网址 url_、次数 num_ 与时间 create_time_，可选网址条件 search_text_ */
    public DataSet searchUrlError(IHandle handle, DataRow headIn) {
        // The day of create_time_ decides the range, with both ends included. The most visited
        // addresses come first.
        ParamQuery query = new ParamQuery("select url_,num_,create_time_ from s_url_error where date(create_time_) between ? and ?",
                headIn.getString("date_from_"), headIn.getString("date_to_"));
        if (headIn.hasValue("search_text_"))
            query.add("and url_ like ?", "%" + headIn.getString("search_text_").trim() + "%");
        return query.add("order by num_ desc,url_").open().setOk();
    }
}
