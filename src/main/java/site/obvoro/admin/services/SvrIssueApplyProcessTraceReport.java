/*
 * Builds the task progress report. It runs SvrIssueApply.search with the requested date range,
 * department and responsible user, and keeps only apply rows whose status comes before 已关闭. Each
 * kept row is copied into a fresh data set, with display-name fields added under the names the
 * report reads.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyDetailEntity.ApplyTaskTypeEnum;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;

/**
 * 任务执行进度：建档于 date_from_ 至 date_to_ 之间、尚未结案（关闭）的需求工单，条件 dept_（责任部门）、duty_user_（责任人）
 */
@Component
public class SvrIssueApplyProcessTraceReport implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // The request's dept_ is passed on under the key duty_dept_; the other three keys keep
        // their names.
        for (DataRow row : new SvrIssueApply().search(handle, DataRow.of("date_from_", headIn.getString("date_from_"), "date_to_",
                headIn.getString("date_to_"), "duty_dept_", headIn.getString("dept_"), "duty_user_", headIn.getString("duty_user_")))) {
            // Skips rows without the apply_ flag and rows whose status ordinal is 已关闭 or later, so
            // only open requirement orders remain.
            if (!row.getBoolean("apply_") || row.getInt("status_") >= ApplyStatusEnum.已关闭.ordinal())
                continue;
            DataRow item = dataOut.append().current().copyValues(row);
            item.setValue("duty_user_name_", row.getString("duty_name_"));
            // type_ is used as an index into ApplyTaskTypeEnum.values(), so a value outside 0 to
            // length-1 throws ArrayIndexOutOfBoundsException.
            item.setValue("type_name_", ApplyTaskTypeEnum.values()[row.getInt("type_")].name());
            item.setValue("dept_name_", row.getString("duty_dept__name"));
            item.setValue("project_name_", row.getString("proName_"));
            item.setValue("child_", row.getInt("child"));
        }
        return dataOut.setOk();
    }
}
