/*
 * Runs test programs. append starts execution n+1 and writes one in-progress result row for each
 * plan in use, all sharing the execution number and start time. Results are then recorded one at a
 * time through SvrTestPlanExecBase.modify, which calls finish. stop calls finish with force to
 * close an execution early. finish sets the execution's final status from the plan results.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TestPlanExecEntity;
import site.obvoro.common.admin.entity.TestPlanExecEntity.TestPlanExecStatusEnum;
import site.obvoro.common.admin.entity.TestPlanInfoEntity;
import site.obvoro.common.admin.entity.TestProgramExecEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 测试方案的执行：查询、开始（append，为使用中的各计划建立测试中的结果）与中断（stop）
 */
@Component
public class SvrTestProgramExecBase implements IService {

    /** 方案 test_no_ 的各次执行，可按 create_user_（测试人员）与 status_ 筛选，新的在前 */
    @DataValidate(value = "test_no_", name = "测试编号")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Each optional filter appends its clause and its parameter together, so placeholders and
        // values line up.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getString("test_no_")));
        String sql = "select * from s_test_program_exec where CorpNo_=? and test_no_=?";
        if (headIn.hasValue("create_user_")) {
            sql += " and create_user_=?";
            params.add(headIn.getString("create_user_"));
        }
        if (headIn.hasValue("status_")) {
            sql += " and status_=?";
            params.add(headIn.getInt("status_"));
        }
        DataSet dataOut = new ParamQuery(sql + " order by it_ desc", params.toArray()).open();
        for (DataRow row : dataOut)
            row.setValue("test_name_", UserList.getName(row.getString("create_user_")));
        return dataOut.setOk();
    }

    /** 开始测试：方案 test_no_ 的下一次执行，版本 test_version_；已在测试中的不可再开始 */
    @DataValidate(value = "test_no_", name = "测试编号")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        String testNo = headIn.getString("test_no_");
        // Rows come newest execution first. Only that first row decides whether a run is still
        // open and which number comes next.
        DataSet execs = new ParamQuery("select it_,status_ from s_test_program_exec where CorpNo_=? and test_no_=?"
                + " order by it_ desc", handle.getCorpNo(), testNo).open();
        // A program whose latest execution is still in progress cannot start another.
        if (!execs.eof() && execs.getInt("status_") == TestPlanExecStatusEnum.测试中.ordinal())
            throw new WorkingException("此测试方案正在测试中");
        // Only plans in use get result rows, so a plan switched on later has no row in this
        // execution.
        List<TestPlanInfoEntity> plans = EntityMany.open(handle, TestPlanInfoEntity.class, where -> where
                .eq("CorpNo_", handle.getCorpNo()).eq("test_no_", testNo).eq("used_", UsedEnum.使用中.ordinal()))
                .stream().toList();
        // A program with no plans in use is refused and no execution row is written.
        if (plans.isEmpty())
            throw new WorkingException("此测试方案没有使用中的测试计划");
        // Numbers continue from the latest: with executions 1 to 3 the new one is 4, and the first
        // execution ever is 1.
        int it = execs.eof() ? 1 : execs.getInt("it_") + 1;
        // One timestamp is shared by the execution and all of its plan rows.
        Datetime now = new Datetime();
        EntityMany.open(handle, TestProgramExecEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setCorpNo_(handle.getCorpNo());
            row.setTest_no_(testNo);
            row.setIt_(it);
            row.setTest_version_(headIn.getString("test_version_"));
            // The execution's status uses the same enum as the plan results.
            row.setStatus_(TestPlanExecStatusEnum.测试中.ordinal());
            row.setStart_time_(now);
            row.setCreate_user_(handle.getUserCode());
        });
        // With plans 1, 2 and 5 in use, execution 4 gets three result rows (plans 1, 2 and 5 with
        // it_ 4), all in progress.
        for (TestPlanInfoEntity plan : plans)
            EntityMany.open(handle, TestPlanExecEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
                row.setCorpNo_(handle.getCorpNo());
                row.setTest_no_(testNo);
                row.setTest_it_(plan.getTest_it_());
                row.setIt_(it);
                row.setStatus_(TestPlanExecStatusEnum.测试中.ordinal());
                row.setStart_time_(now);
                row.setCreate_user_(handle.getUserCode());
            });
        DataSet dataOut = new DataSet();
        // Returns the new execution number.
        dataOut.append().setValue("it_", it);
        return dataOut.setOk();
    }

    /** 中断方案 test_no_ 的第 it_ 次执行，记下备注 remark_ */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "it_", name = "执行序")
    public boolean stop(IHandle handle, DataRow headIn) throws WorkingException {
        // force makes finish close the execution even when plans are still in progress.
        finish(handle, headIn.getString("test_no_"), headIn.getString("it_"), headIn.getString("remark_"), true);
        return true;
    }

    /**
     * 结束一次执行：各计划都已有结果时（或 force 中断时），状态为全部通过则通过，否则异常
     */
    static void finish(IHandle handle, String testNo, String it, String remark, boolean force) throws WorkingException {
        // The execution is looked up by test number and execution number. An absent execution, or
        // one already closed, raises an error, so a second stop or a late result fails here.
        EntityOne<TestProgramExecEntity> exec = EntityOne.open(handle, TestProgramExecEntity.class, testNo, it)
                .isEmptyThrow(() -> new WorkingException(String.format("测试执行 %s-%s 不存在", testNo, it)));
        if (exec.get().getStatus_() != TestPlanExecStatusEnum.测试中.ordinal())
            throw new WorkingException("此次测试已结束");
        List<TestPlanExecEntity> plans = EntityMany.open(handle, TestPlanExecEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("test_no_", testNo).eq("it_", it)).stream().toList();
        // Without force, any plan still in progress leaves the execution open and nothing is
        // changed.
        if (!force && plans.stream().anyMatch(item -> item.getStatus_() == TestPlanExecStatusEnum.测试中.ordinal()))
            return;
        // A pass needs every result to be pass, so under force a plan still in progress makes the
        // execution fail. With two passes and one in progress, stopping gives fail. If that last
        // plan is recorded as pass instead, all three pass and the execution passes.
        boolean passed = plans.stream().allMatch(item -> item.getStatus_() == TestPlanExecStatusEnum.通过.ordinal());
        // Plan rows are not touched here. Only the execution's status, its end time and, when
        // non-empty, its remark are written; results recorded through modify pass no remark.
        exec.update(row -> {
            row.setStatus_((passed ? TestPlanExecStatusEnum.通过 : TestPlanExecStatusEnum.异常).ordinal());
            row.setEnd_time_(new Datetime());
            if (remark != null && !remark.isEmpty())
                row.setRemark_(remark);
        });
    }
}
