/*
 * Keeps one result row per plan per execution. search lists a plan's results across executions
 * together with the recording user's name. modify records a pass or fail result and then asks
 * SvrTestProgramExecBase.finish whether the whole execution can close.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TestPlanExecEntity;
import site.obvoro.common.admin.entity.TestPlanExecEntity.TestPlanExecStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 测试计划在各次执行中的结果：查询与登记（通过或异常）
 */
@Component
public class SvrTestPlanExecBase implements IService {

    /** 方案 test_no_ 的计划 test_it_ 在各次执行中的结果，新的在前 */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Sorting it_ descending puts the latest execution first. test_name_ is looked up from
        // create_user_, which modify overwrites with whoever recorded the result.
        DataSet dataOut = new ParamQuery("select * from s_test_plan_exec where CorpNo_=? and test_no_=? and test_it_=?"
                + " order by it_ desc", handle.getCorpNo(), headIn.getString("test_no_"), headIn.getInt("test_it_")).open();
        for (DataRow row : dataOut)
            row.setValue("test_name_", UserList.getName(row.getString("create_user_")));
        return dataOut.setOk();
    }

    /** 登记计划 test_it_ 在第 it_ 次执行的结果 status_（通过或异常）与备注；各计划都有结果时此次执行随之结束 */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    @DataValidate(value = "it_", name = "执行序")
    @DataValidate(value = "status_", name = "测试状态")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        int status = headIn.getInt("status_");
        // Only pass or fail are accepted; any other ordinal, including in progress, is refused.
        if (status != TestPlanExecStatusEnum.通过.ordinal() && status != TestPlanExecStatusEnum.异常.ordinal())
            throw new WorkingException("测试结果只能是通过或异常");
        String testNo = headIn.getString("test_no_");
        String it = headIn.getString("it_");
        // The key is test number, plan number and execution number. A plan added after the
        // execution started, or one that was not in use at its start, has no row here and is
        // refused.
        EntityOne.open(handle, TestPlanExecEntity.class, testNo, headIn.getString("test_it_"), it)
                .isEmptyThrow(() -> new WorkingException("此计划不在这次测试中"))
                .update(row -> {
                    row.setStatus_(status);
                    row.setRemark_(headIn.getString("remark_"));
                    row.setEnd_time_(new Datetime());
                    // create_user_ is replaced by the recorder, so the row shows who gave the
                    // result rather than who started the run.
                    row.setCreate_user_(handle.getUserCode());
                });
        // finish is called without force and without a remark. The execution closes only when none
        // of its plans is still in progress. finish raises an error if the execution has already
        // ended.
        SvrTestProgramExecBase.finish(handle, testNo, it, null, false);
        return true;
    }
}
