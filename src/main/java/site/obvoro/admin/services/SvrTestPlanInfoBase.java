/*
 * Manages the numbered plans of a test program. search pairs each plan with its recent statistics
 * through SvrTestProgramBase.total and with its result in the newest running execution. getIt
 * proposes the next number, and append, modify, modifyIt and delete change plan rows. The private
 * plan helper loads one plan by test number and plan number or raises an error. Renumbering moves
 * the plan's result rows along with it, so the results stay attached to the plan.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TestPlanExecEntity.TestPlanExecStatusEnum;
import site.obvoro.common.admin.entity.TestPlanInfoEntity;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 测试方案的各计划：查询（带执行统计与当前执行中的结果）、下一序号、增加、读取、修改、改序号与删除
 */
@Component
public class SvrTestPlanInfoBase implements IService {

    /**
     * 方案 test_no_ 的计划（可按 used_ 筛选），各带近三天的执行统计；方案正在执行时另带其执行序 cur_it_ 与本计划在其中的结果
     * cur_status_（否则 cur_status_ 为空）
     */
    @DataValidate(value = "test_no_", name = "测试编号")
    public DataSet search(IHandle handle, DataRow headIn) {
        // params grows in step with the optional used_ clause, so placeholders and values stay in
        // the same order.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getString("test_no_")));
        String sql = "select * from s_test_plan_info where CorpNo_=? and test_no_=?";
        if (headIn.hasValue("used_")) {
            sql += " and used_=?";
            params.add(headIn.getInt("used_"));
        }
        DataSet dataOut = new ParamQuery(sql + " order by test_it_", params.toArray()).open();
        // These are executions of this program still in progress, newest first. Only the first row
        // is used, so when several are open the highest it_ wins.
        DataSet running = new ParamQuery("select it_ from s_test_program_exec where CorpNo_=? and test_no_=?"
                + " and status_=? order by it_ desc", handle.getCorpNo(), headIn.getString("test_no_"), TestPlanExecStatusEnum.测试中.ordinal()).open();
        for (DataRow row : dataOut) {
            // Recent statistics come from the plan's own result rows, keyed by test number and
            // plan number.
            SvrTestProgramBase.total(handle, row, "s_test_plan_exec", "test_no_=? and test_it_=?",
                    List.of(row.getString("test_no_"), row.getInt("test_it_")));
            row.setValue("cur_status_", ""); // 无执行中的测试时不属任何状态（不读作测试中）
            if (!running.eof()) {
                int it = running.getInt("it_");
                row.setValue("cur_it_", it);
                // There is one lookup per plan. A plan with no row in this execution keeps an
                // empty cur_status_ while cur_it_ is still set.
                DataSet exec = new ParamQuery("select status_ from s_test_plan_exec where CorpNo_=? and test_no_=?"
                        + " and test_it_=? and it_=?", handle.getCorpNo(), row.getString("test_no_"),
                                row.getInt("test_it_"), it).open();
                if (!exec.eof())
                    row.setValue("cur_status_", exec.getInt("status_"));
            }
        }
        // The data set is returned with the cursor on its first row.
        dataOut.first();
        return dataOut.setOk();
    }

    /** 方案 test_no_ 下一个计划的序号 it_ */
    @DataValidate(value = "test_no_", name = "测试编号")
    public DataSet getIt(IHandle handle, DataRow headIn) {
        // The next number is the current maximum plus one, so with plans 1, 2 and 5 the answer is
        // 6 and gaps are not reused. The value is only a proposal; append still checks for a
        // duplicate.
        DataSet max = new ParamQuery("select max(test_it_) as it_ from s_test_plan_info where CorpNo_=? and test_no_=?", handle.getCorpNo(), headIn.getString("test_no_")).open();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("it_", max.getInt("it_") + 1);
        return dataOut.setOk();
    }

    /**
     * Adds a plan under the given number, refusing a number this program already uses before any
     * insert. The new plan starts in use, with create and update stamps taken from the current
     * user and time.
     */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    @DataValidate(value = "test_obj_", name = "测试对象")
    @DataValidate(value = "title_", name = "测试计划")
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        String testNo = headIn.getString("test_no_");
        int testIt = headIn.getInt("test_it_");
        EntityOne.open(handle, TestPlanInfoEntity.class, testNo, String.valueOf(testIt))
                .isPresentThrow(() -> new WorkingException(String.format("测试序号 %d 已存在", testIt)));
        EntityMany.open(handle, TestPlanInfoEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setCorpNo_(handle.getCorpNo());
            row.setTest_no_(testNo);
            row.setTest_it_(testIt);
            row.setTest_obj_(headIn.getString("test_obj_"));
            row.setTitle_(headIn.getString("title_"));
            row.setUsed_(UsedEnum.使用中.ordinal());
            SvrTestProgramBase.stamp(handle, row::setCreate_user_, row::setCreate_time_);
            SvrTestProgramBase.stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
        });
        return true;
    }

    /**
     * Returns the single plan row with the names of its creator and last updater. A missing plan
     * raises the plan helper's error.
     */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = plan(handle, headIn).dataSet();
        SvrTestProgramBase.names(dataOut.current());
        return dataOut.setOk();
    }

    /** 修改计划的内容与使用状态，new_test_it_ 不同时改其序号 */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    @DataValidate(value = "test_obj_", name = "测试对象")
    @DataValidate(value = "title_", name = "测试计划")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // used_ is overwritten with the request value on every modify, together with the object
        // and title.
        plan(handle, headIn).update(row -> {
            row.setTest_obj_(headIn.getString("test_obj_"));
            row.setTitle_(headIn.getString("title_"));
            row.setUsed_(headIn.getInt("used_"));
            SvrTestProgramBase.stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
        });
        // Renumbering runs last, because both the content update and modifyIt find the plan by its
        // old test_it_.
        if (headIn.hasValue("new_test_it_"))
            modifyIt(handle, headIn);
        return true;
    }

    /** 将计划 test_it_ 的序号（连同其执行记录）改为 new_test_it_ */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    @DataValidate(value = "new_test_it_", name = "新测试序号")
    public boolean modifyIt(IHandle handle, DataRow headIn) throws WorkingException {
        int newIt = headIn.getInt("new_test_it_");
        // Passing the same number is a no-op and skips the range and duplicate checks.
        if (newIt == headIn.getInt("test_it_"))
            return true;
        if (newIt <= 0)
            throw new WorkingException("测试序号须大于0");
        // A number already taken in this program is refused, so the move cannot collide with
        // another plan.
        EntityOne.open(handle, TestPlanInfoEntity.class, headIn.getString("test_no_"), String.valueOf(newIt))
                .isPresentThrow(() -> new WorkingException(String.format("测试序号 %d 已存在", newIt)));
        // 执行记录随计划改用新序号
        new ParamQuery("update s_test_plan_exec set test_it_=? where CorpNo_=? and test_no_=? and test_it_=?", newIt,
                handle.getCorpNo(), headIn.getString("test_no_"), headIn.getInt("test_it_")).execute();
        // Result rows are moved first, then the plan row, which is still found by its old number.
        // Moving plan 3 to 7 turns every result row with test_it_ 3 into 7 and then turns plan 3
        // into plan 7.
        plan(handle, headIn).update(row -> row.setTest_it_(newIt));
        return true;
    }

    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "test_it_", name = "测试序号")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Only the plan row is removed; its result rows in s_test_plan_exec are left as they are.
        plan(handle, headIn).delete();
        return true;
    }

    /**
     * Loads one plan by test number and plan number, both read as strings from the request. When
     * the plan is absent it raises an error naming both numbers.
     */
    private static EntityOne<TestPlanInfoEntity> plan(IHandle handle, DataRow headIn) throws WorkingException {
        return EntityOne.open(handle, TestPlanInfoEntity.class, headIn.getString("test_no_"), headIn.getString("test_it_"))
                .isEmptyThrow(() -> new WorkingException(String.format("测试计划 %s-%s 不存在", headIn.getString("test_no_"),
                        headIn.getString("test_it_"))));
    }
}
