/*
 * Manages test programs and holds helpers shared with the plan and execution services. search
 * filters programs and decorates each one through total. total reads the last three days of an
 * execution table and writes the count, pass rate and latest result into the given row;
 * SvrTestPlanInfoBase calls the same total on plan result rows. names and stamp fill user names
 * and user/time audit fields for both services. copy reuses append to create the new program, then
 * copies group, level and every plan.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TestPlanExecEntity.TestPlanExecStatusEnum;
import site.obvoro.common.admin.entity.TestPlanInfoEntity;
import site.obvoro.common.admin.entity.TestProgramEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 测试方案：查询（带近三天的执行统计）、读取、增加、修改与复制
 */
@Component
public class SvrTestProgramBase implements IService {

    /** 条件：test_no_、title_、group_（包含）；各方案另带近三天执行的次数 total_、合格率 pass_rate_ 与最近一次的结果 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Each given filter among test_no_, title_ and group_ adds a like condition. build fills
        // params in the order of the placeholders it writes.
        SqlWhere where = new SqlWhere().eq("CorpNo_", handle.getCorpNo());
        for (String field : new String[] { "test_no_", "title_", "group_" })
            if (headIn.hasValue(field))
                where.like(field, headIn.getString(field), SqlWhere.LinkOptionEnum.All);
        List<Object> params = new ArrayList<>();
        DataSet dataOut = new ParamQuery("select * from s_test_program where " + where.build(params)
                + " order by test_no_", params.toArray()).open();
        // Statistics for each program come from its execution rows, keyed only by test number.
        for (DataRow row : dataOut)
            total(handle, row, "s_test_program_exec", "test_no_=?", List.of(row.getString("test_no_")));
        return dataOut.setOk();
    }

    /** 近三天的执行次数、合格率与最近一次执行的版本、结果、备注、时间与人员，写入 row */
    static void total(IHandle handle, DataRow row, String table, String condition, List<Object> values) {
        // Parameters follow the placeholders: the company first, then the caller's condition
        // values, then the start-time bound.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        params.addAll(values);
        // The window reaches three days back from this moment, not from midnight, and is applied
        // to start_time_.
        params.add(new Datetime(LocalDateTime.now().minusDays(3)));
        DataSet execs = new ParamQuery("select * from " + table + " where CorpNo_=? and " + condition
                + " and start_time_>=? order by it_ desc", params.toArray()).open();
        // An execution still in progress counts toward total_ but not toward passed.
        int passed = 0;
        for (DataRow exec : execs)
            if (exec.getInt("status_") == TestPlanExecStatusEnum.通过.ordinal())
                passed++;
        row.setValue("total_", execs.size());
        // Integer division rounds down, so 2 passed out of 3 gives 200 / 3 = 66, shown as 66%.
        // With no executions the rate is an empty string and no division is done.
        row.setValue("pass_rate_", execs.size() == 0 ? "" : String.format("%d%%", passed * 100 / execs.size()));
        // The latest-result fields are written only when there is at least one execution;
        // otherwise the row keeps whatever those columns already held.
        if (execs.size() > 0) {
            // Because rows are sorted by it_ descending, the first record is the newest execution.
            DataRow last = execs.records().get(0);
            row.setValue("test_version_", last.getString("test_version_"));
            row.setValue("new_status_", last.getInt("status_"));
            row.setValue("remark_", last.getString("remark_"));
            row.setValue("test_time_", last.getValue("start_time_"));
            row.setValue("test_name_", UserList.getName(last.getString("create_user_")));
        }
    }

    /**
     * Returns one program with its creator and updater names. A missing number raises an error.
     */
    @DataValidate(value = "test_no_", name = "测试编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = EntityOne.open(handle, TestProgramEntity.class, headIn.getString("test_no_"))
                .isEmptyThrow(() -> new WorkingException("测试方案不存在：" + headIn.getString("test_no_"))).dataSet();
        names(dataOut.current());
        return dataOut.setOk();
    }

    /**
     * Adds display names next to the row's create and update user codes.
     * SvrTestPlanInfoBase.download uses it too.
     */
    static void names(DataRow row) {
        row.setValue("create_user_name_", UserList.getName(row.getString("create_user_")));
        row.setValue("update_user_name_", UserList.getName(row.getString("update_user_")));
    }

    /** 增加测试方案 title_，返回其编号 test_no_ */
    @DataValidate(value = "title_", name = "测试方案名称")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The number is TP followed by 15 digits: two-digit year, month, day, hour, minute, second
        // and milliseconds of the current time.
        String testNo = "TP" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
        EntityMany.open(handle, TestProgramEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
            row.setCorpNo_(handle.getCorpNo());
            row.setTest_no_(testNo);
            row.setTitle_(headIn.getString("title_"));
            row.setUsed_(UsedEnum.使用中.ordinal());
            stamp(handle, row::setCreate_user_, row::setCreate_time_);
            stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
        });
        // The new number is returned in the first row so that callers such as copy can read it.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("test_no_", testNo);
        return dataOut.setOk();
    }

    /**
     * Writes the current user code and a new timestamp through the given setters, so one helper
     * fills both the create and the update pairs of any entity.
     */
    static void stamp(IHandle handle, java.util.function.Consumer<String> user,
            java.util.function.Consumer<Datetime> time) {
        user.accept(handle.getUserCode());
        time.accept(new Datetime());
    }

    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "title_", name = "测试方案名称")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // group_, level_ and used_ are overwritten from the request along with the title.
        EntityOne.open(handle, TestProgramEntity.class, headIn.getString("test_no_"))
                .isEmptyThrow(() -> new WorkingException("测试方案不存在：" + headIn.getString("test_no_")))
                .update(row -> {
                    row.setTitle_(headIn.getString("title_"));
                    row.setGroup_(headIn.getString("group_"));
                    row.setLevel_(headIn.getString("level_"));
                    row.setUsed_(headIn.getInt("used_"));
                    stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
                });
        return true;
    }

    /** 以 title_ 为名复制测试方案 test_no_ 与其各计划，返回新方案的 test_no_ */
    @DataValidate(value = "test_no_", name = "测试编号")
    @DataValidate(value = "title_", name = "测试方案名称")
    public DataSet copy(IHandle handle, DataRow headIn) throws WorkingException {
        // The source is read first, so a missing program fails before anything is created.
        TestProgramEntity source = EntityOne.open(handle, TestProgramEntity.class, headIn.getString("test_no_"))
                .isEmptyThrow(() -> new WorkingException("测试方案不存在：" + headIn.getString("test_no_"))).get();
        // append makes the new number and the audit stamps, and its result is also what copy
        // returns.
        DataSet dataOut = append(handle, DataRow.of("title_", headIn.getString("title_")));
        String testNo = dataOut.getString("test_no_");
        // group_ and level_ come from the source, while the title is the one requested.
        EntityOne.open(handle, TestProgramEntity.class, testNo).update(row -> {
            row.setGroup_(source.getGroup_());
            row.setLevel_(source.getLevel_());
        });
        EntityMany<TestPlanInfoEntity> plans = EntityMany.open(handle, TestPlanInfoEntity.class,
                where -> where.eq("CorpNo_", handle.getCorpNo()).eq("test_no_", source.getTest_no_()));
        // Every plan is copied with its number, object, title and use flag, including plans not in
        // use. Executions and results are not copied.
        for (TestPlanInfoEntity plan : plans.stream().toList())
            EntityMany.open(handle, TestPlanInfoEntity.class, where -> where.eq("UID_", 0)).insert(row -> {
                row.setCorpNo_(handle.getCorpNo());
                row.setTest_no_(testNo);
                row.setTest_it_(plan.getTest_it_());
                row.setTest_obj_(plan.getTest_obj_());
                row.setTitle_(plan.getTitle_());
                row.setUsed_(plan.getUsed_());
                stamp(handle, row::setCreate_user_, row::setCreate_time_);
                stamp(handle, row::setUpdate_user_, row::setUpdate_time_);
            });
        return dataOut;
    }
}
