package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 工单：查询、需求与方案审核；工作人员（s_issue_auditor）与其负责的任务状态（s_issue_flow_status）
 */
@Component
public class SvrIssueApply implements IService {

    /** 条件：apply_no_、SearchText_（标题包含）、建档日期 date_from_ 至 date_to_；check 为 1（需求）或 2（方案）时
     * status_ 为审核状态 check_status_，否则为工单状态 status_ */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from s_issue_apply_total where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("apply_no_"))
            query.add("and apply_no_=?", headIn.getString("apply_no_"));
        if (headIn.hasValue("SearchText_"))
            query.add("and title_ like ?", "%" + headIn.getString("SearchText_") + "%");
        if (headIn.hasValue("date_from_"))
            query.add("and create_time_>=?", headIn.getFastDate("date_from_"));
        if (headIn.hasValue("date_to_"))
            query.add("and create_time_<?", headIn.getFastDate("date_to_").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("status_"))
            query.add((headIn.hasValue("check") ? "and check_status_=?" : "and status_=?"), headIn.getInt("status_"));
        return query.add("order by create_time_ desc").open().setOk();
    }

    /** 近三个月的工单：总数 total、各审核状态的数量 status1 至 status5，工单（任务）总数 isstotal、已上线或关闭的 finish、
     * 其余 unfinish 与其平均等待天数 delaydays */
    public DataSet searchApplyStatistical(IHandle handle, DataRow headIn) {
        DataSet dataOut = new ParamQuery("select count(*) as total,sum(check_status_=1) as status1,sum(check_status_=2) as status2,"
                + "sum(check_status_=3) as status3,sum(check_status_=4) as status4,sum(check_status_=5) as status5,"
                + "count(*) as isstotal,sum(status_>=?) as finish,sum(status_<?) as unfinish,"
                + "ifnull(round(avg(case when status_<? then datediff(now(),create_time_) end),1),0) as delaydays "
                + "from s_issue_apply_total where CorpNo_=? and create_time_>=?", ApplyStatusEnum.已上线.ordinal(),
                ApplyStatusEnum.已上线.ordinal(), ApplyStatusEnum.已上线.ordinal(), handle.getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -3)).open();
        for (String field : new String[] { "status1", "status2", "status3", "status4", "status5", "finish", "unfinish" })
            dataOut.setValue(field, dataOut.getInt(field));
        return dataOut.setOk();
    }

    /** 上线时间在 start_date_ 至 end_date_（含）之间的工单：责任部门 dept_、责任人 review_name_、完成时间 finish_time_ 等；
     * 条件 dept_（责任部门） */
    @DataValidate(value = "start_date_", name = "起始日期")
    @DataValidate(value = "end_date_", name = "截止日期")
    public DataSet trackIssue(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select d.Name_ as dept_,u.Name_ as review_name_,t.apply_no_,t.title_,t.status_,"
                + "t.create_time_,t.practical_time_ as finish_time_,t.cost_time_,t.practical_time_" + SvrIssueInfo.FROM
                + " and " + SvrIssueInfo.FINISHED + " and t.practical_time_>=? and t.practical_time_<?", handle.getCorpNo(),
                headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_"));
        return query.add("order by t.practical_time_").open().setOk();
    }

    /** 审核工单 apply_no_：status_ 1 为需求审核（待审核的工单），2 为方案审核（待复核的工单）；isAgree_ 为 true
     * 时通过（需求通过后待复核，方案通过后已复核），否则结案，reason_ 记为审核意见 */
    @DataValidate(value = "apply_no_", name = "工单号")
    public boolean audit(IHandle handle, DataRow headIn) throws WorkingException {
        int stage = headIn.getInt("status_");
        int from = stage == 1 ? 1 : 3;
        int to = !headIn.getBoolean("isAgree_") ? 5 : stage == 1 ? 3 : 4;
        if (new ParamQuery("update s_issue_apply_total set check_status_=?,check_reason_=?,update_user_=?,update_time_=? "
                + "where CorpNo_=? and apply_no_=? and check_status_=?", to, headIn.getString("reason_"),
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), headIn.getString("apply_no_"), from).execute() == 0)
            throw new WorkingException("工单不在待审核状态：%s", headIn.getString("apply_no_"));
        return true;
    }

    /** 使用中的工作人员，条件 duty_dept_（所属部门）；各行另带各任务状态序号为名的字段，表示是否负责该状态 */
    public DataSet searchMyAuditor(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select a.UID_,a.review_user_,u.Name_ as review_username_,a.default_,a.remark_,"
                + "u.Mobile_,u.DeptCode_ from s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ and "
                + "u.Code_=a.review_user_ where a.CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("duty_dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("duty_dept_"));
        DataSet dataOut = query.add("order by a.UID_").open();
        DataSet flows = new ParamQuery("select review_user_,apply_status_ from s_issue_flow_status where CorpNo_=? and used_=?",
                handle.getCorpNo(), UsedEnum.使用中.ordinal()).open();
        for (DataRow row : dataOut) {
            row.setValue("default_", row.getBoolean("default_"));
            for (int i = 0; i < 8; i++)
                row.setValue(String.valueOf(i), flows.locate("review_user_;apply_status_", row.getString("review_user_"), i));
        }
        return dataOut.setOk();
    }

    /** 增加工作人员：帐号 Code_（无则为 review_user_）、备注 remark_、是否默认 default_ */
    @DataValidate(value = "review_user_", name = "工作人员")
    public boolean applyCheckSet(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = headIn.hasValue("Code_") ? headIn.getString("Code_") : headIn.getString("review_user_");
        if (new ParamQuery("select Code_ from s_userinfo where CorpNo_=? and Code_=?", handle.getCorpNo(), userCode).open().eof())
            throw new WorkingException("用户不存在：%s", userCode);
        if (!new ParamQuery("select UID_ from s_issue_auditor where CorpNo_=? and review_user_=?", handle.getCorpNo(),
                userCode).open().eof())
            throw new WorkingException("工作人员已存在：%s", userCode);
        new ParamQuery("insert into s_issue_auditor (CorpNo_,review_user_,remark_,default_,create_user_,create_time_) "
                + "values (?,?,?,?,?,?)", handle.getCorpNo(), userCode, headIn.getString("remark_"),
                headIn.getBoolean("default_"), handle.getUserCode(), new Datetime()).execute();
        return true;
    }

    /** 工作人员 UID_ 的姓名 review_name_、手机 Mobile_、备注与是否默认 */
    @DataValidate(value = "UID_", name = "工作人员")
    public DataSet downloadAuditor(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new ParamQuery("select a.UID_,a.review_user_,u.Name_ as review_name_,u.Mobile_,a.remark_,a.default_ "
                + "from s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ and u.Code_=a.review_user_ "
                + "where a.CorpNo_=? and a.UID_=?", handle.getCorpNo(), headIn.getInt("UID_")).open();
        if (dataOut.eof())
            throw new WorkingException("工作人员不存在：%s", headIn.getString("UID_"));
        dataOut.setValue("default_", dataOut.getBoolean("default_"));
        return dataOut.setOk();
    }

    @DataValidate(value = "uid", name = "工作人员")
    public boolean modifyAuditor(IHandle handle, DataRow headIn) throws WorkingException {
        if (new ParamQuery("update s_issue_auditor set remark_=?,default_=? where CorpNo_=? and UID_=?",
                headIn.getString("remark_"), headIn.getBoolean("default_"), handle.getCorpNo(), headIn.getInt("uid"))
                .execute() == 0)
            throw new WorkingException("工作人员不存在：%s", headIn.getString("uid"));
        return true;
    }

    /** 删除工作人员 uid 与其负责的任务状态 */
    @DataValidate(value = "uid", name = "工作人员")
    public boolean cancelAuditor(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet auditor = downloadAuditor(handle, DataRow.of("UID_", headIn.getString("uid")));
        new ParamQuery("delete from s_issue_flow_status where CorpNo_=? and review_user_=?", handle.getCorpNo(),
                auditor.getString("review_user_")).execute();
        new ParamQuery("delete from s_issue_auditor where CorpNo_=? and UID_=?", handle.getCorpNo(), headIn.getInt("uid"))
                .execute();
        return true;
    }
}
