/*
 * Ranks staff for the week that contains date_. It fetches per-employee figures from
 * SvrDevelopEfficiency.staff, counted by schedule_time_, then copies the rows into a new data set
 * sorted by finish_sum_ from most to least.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.WeekDate;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 工作效率排行榜：date_ 所在一周，部门 dept_code_（空为全部）各员工的 SvrDevelopEfficiency.staff 数量（按预计完成时间），按已上线数由多至少
 */
@Component
public class SvrIssueDevelopEfficiencyRank implements IService {

    @DataValidate(value = "date_", name = "查询日期")
    public DataSet execute(IHandle handle, DataRow headIn) {
        DataSet staff = SvrDevelopEfficiency.staff(handle, WeekDate.firstDayOfWeek(headIn.getFastDate("date_")),
                WeekDate.lastDayOfWeek(headIn.getFastDate("date_")), headIn.getString("dept_code_"), "", true, "schedule_time_");
        DataSet dataOut = new DataSet();
        // The comparator subtracts a from b, so a larger finish_sum_ comes first; Stream.sorted is
        // stable here, so ties keep the order staff returned.
        staff.records().stream().sorted((a, b) -> b.getInt("finish_sum_") - a.getInt("finish_sum_"))
                .forEach(row -> dataOut.append().current().copyValues(row));
        // Moves the cursor back to the first record, because each append leaves it on the last
        // one.
        dataOut.first();
        return dataOut.setOk();
    }
}
