/*
 * Builds the department efficiency board. SvrDevelopEfficiency.period resolves the date range from
 * the request, staff collects per-employee figures for it with no employee filter, and byDept
 * rolls those up per department.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 部门效率统计看板：条件 dept_code_、start_date_ 至 end_date_（未给时为最近七天，置于 head）；各部门的统计见
 * SvrDevelopEfficiency.byDept
 */
@Component
public class SvrIssueDevelopEfficiencyPanel implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        // Index 0 is the start and index 1 the end of the resolved range; both are used for the
        // query and echoed in the head.
        FastDate[] period = SvrDevelopEfficiency.period(headIn);
        DataSet dataOut = SvrDevelopEfficiency.byDept(
                SvrDevelopEfficiency.staff(handle, period[0], period[1], headIn.getString("dept_code_"), "", true));
        dataOut.head().setValue("start_date_", period[0]).setValue("end_date_", period[1]);
        return dataOut.setOk();
    }
}
