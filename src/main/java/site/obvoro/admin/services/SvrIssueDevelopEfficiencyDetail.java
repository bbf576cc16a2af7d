/*
 * Breaks a department's efficiency figures down by employee. It takes the per-staff data set from
 * SvrDevelopEfficiency.staff for the requested period, department and optional employee. It then
 * copies each row's user_code_ and name_ into usercode_ and username_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 部门效率按个人展开：部门 dept_code_（及员工 user_code_）在 start_date_ 至 end_date_ 间各员工的 usercode_、username_
 * 与 SvrDevelopEfficiency.staff 的数量
 */
@Component
public class SvrIssueDevelopEfficiencyDetail implements IService {

    @DataValidate(value = "dept_code_", name = "部门")
    @DataValidate(value = "start_date_", name = "开始日期")
    @DataValidate(value = "end_date_", name = "结束日期")
    public DataSet execute(IHandle handle, DataRow headIn) {
        // user_code_ is not validated and may be absent; it is passed to staff as read, and staff
        // decides how it filters.
        DataSet dataOut = SvrDevelopEfficiency.staff(handle, headIn.getFastDate("start_date_"),
                headIn.getFastDate("end_date_"), headIn.getString("dept_code_"), headIn.getString("user_code_"), true);
        for (DataRow row : dataOut)
            row.setValue("usercode_", row.getString("user_code_")).setValue("username_", row.getString("name_"));
        return dataOut.setOk();
    }
}
