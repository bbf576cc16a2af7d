/*
 * Loads one task through SvrIssueApply.download and copies three of its joined columns under the
 * names the caller reads: proName_ to pro_name_, duty_dept__name to duty_dept_name_ and duty_name_
 * to duty_user_name_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

/**
 * 任务的基本资料（新增下级任务时带入上级任务的项目、标题、责任部门与人员等）
 */
@Component
public class SvrIssueApplyTotalBase implements IService {

    /** 任务 apply_no_，另带项目名称 pro_name_、责任部门名称 duty_dept_name_、责任人姓名 duty_user_name_ */
    @DataValidate(value = "apply_no_", name = "任务号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new SvrIssueApply().download(handle, headIn);
        // The copies are written through the data set itself, so they land on the downloaded task
        // record next to the original columns.
        dataOut.setValue("pro_name_", dataOut.getString("proName_"));
        dataOut.setValue("duty_dept_name_", dataOut.getString("duty_dept__name"));
        dataOut.setValue("duty_user_name_", dataOut.getString("duty_name_"));
        return dataOut;
    }
}
