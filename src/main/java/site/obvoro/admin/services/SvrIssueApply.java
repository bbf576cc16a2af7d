/*
 * Backs the work-order screens. It provides a filtered list that adds people's names, child
 * counts, progress and the statuses each project enables, plus statistics, start-mark tracking,
 * two-stage review, staff upkeep and task edits. search is the shared reader: download reads
 * single orders through it, and audit, downloadAllApply and modifyApply go through download, so
 * every derived field search adds is also present there. New rows are created by
 * SvrIssueApplyAppend.append, after which this class overwrites the task columns. modifyApply
 * records its changes through log.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyDetailEntity.ApplyTaskTypeEnum;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 工单：查询、需求与方案审核；工作人员（s_issue_auditor）与其负责的任务状态（s_issue_flow_status）
 */
@Component
public class SvrIssueApply implements IService {

    /**
     * Only these column names may be spliced into the date condition. Any other date_field_, or
     * none, falls back to create_time_.
     */
    private static final List<String> DATE_FIELDS = List.of("create_time_", "apply_date_", "schedule_time_",
            "practical_time_");
    /**
     * Column names tested for equality in search. The names are fixed text and the values are
     * bound as parameters.
     */
    private static final String[] EQUAL_FIELDS = { "apply_no_", "parent_", "duty_dept_", "project_", "level_", "apply_user_",
            "apply_dept_", "type_", "duty_user_", "auditor_", "recheck_user_", "apply_classify_" };

    /** 条件：apply_no_ 等栏位（见 EQUAL_FIELDS）、SearchText_（标题包含）、date_field_（默认建档时间）在 date_from_ 至 date_to_
     * 之间；check 为 1（需求）或 2（方案）时 status_ 为审核状态 check_status_，否则为工单状态 status_；isOnline 为假时只列未上线的，
     * only_warn_ 只列需求分析延误的，至多 MaxRecord_ 笔。各笔另带项目名称 proName_、各人员与部门的名称、下级数 child 与其中已上线的
     * need_finish、need_percent，延误的颜色 warn_color_，项目启用的状态 project_key_、project_value_，及当前用户的标记 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // need_finish counts children at or past the 已上线 status. warn_color_ applies only while
        // the order is below 已关闭: 18 or more hours since creation gives red, 12 or more gives
        // gold, otherwise null. For example, an order created 13 hours ago is gold.
        ParamQuery query = new ParamQuery("select t.*,p.name_ as proName_,d.Name_ as duty_dept__name,"
                + "(select count(*) from s_issue_apply_total c where c.CorpNo_=t.CorpNo_ and c.parent_=t.apply_no_) as child,"
                + "(select count(*) from s_issue_apply_total c where c.CorpNo_=t.CorpNo_ and c.parent_=t.apply_no_ "
                + "and c.status_>=?) as need_finish,case when t.status_<? then case when timestampdiff(HOUR,t.create_time_,now())>=18 "
                + "then 'red' when timestampdiff(HOUR,t.create_time_,now())>=12 then 'gold' end end as warn_color_ "
                + "from s_issue_apply_total t left join s_issue_project p on p.CorpNo_=t.CorpNo_ and p.code_=t.project_ "
                + "left join s_dept d on d.CorpNo_=t.CorpNo_ and d.Code_=t.duty_dept_ where t.CorpNo_=?",
                ApplyStatusEnum.已上线.ordinal(), ApplyStatusEnum.已关闭.ordinal(), handle.getCorpNo());
        for (String field : EQUAL_FIELDS)
            if (headIn.hasValue(field))
                query.add("and t." + field + "=?", headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            query.add("and t.title_ like ?", "%" + headIn.getString("SearchText_") + "%");
        String dateField = DATE_FIELDS.contains(headIn.getString("date_field_")) ? headIn.getString("date_field_")
                : "create_time_";
        if (headIn.hasValue("date_from_"))
            query.add("and t." + dateField + ">=?", headIn.getFastDate("date_from_"));
        // One day is added and the bound is exclusive, so the whole date_to_ day is included.
        if (headIn.hasValue("date_to_"))
            query.add("and t." + dateField + "<?", headIn.getFastDate("date_to_").inc(Datetime.DateType.Day, 1));
        // When check is present, the number is matched against the review column check_status_
        // instead of the order status.
        if (headIn.hasValue("status_"))
            query.add((headIn.hasValue("check") ? "and t.check_status_=?" : "and t.status_=?"), headIn.getInt("status_"));
        // isOnline filters only when it is present and false; when it is absent, finished orders
        // are listed too.
        if (headIn.has("isOnline") && !headIn.getBoolean("isOnline"))
            query.add("and t.status_<?", ApplyStatusEnum.已上线.ordinal());
        // Added as HAVING so it can test the select aliases warn_color_ and child. Only delayed
        // orders that have no child tasks remain.
        if (headIn.getBoolean("only_warn_"))
            query.add("having warn_color_ is not null and child=0");
        query.add("order by t.create_time_ desc");
        // A zero or negative MaxRecord_ means no limit.
        if (headIn.getInt("MaxRecord_") > 0)
            query.add("limit ?", headIn.getInt("MaxRecord_"));
        DataSet dataOut = query.open();
        // All projects of the account set are read once and then searched per row with locate.
        DataSet projects = new ParamQuery("select * from s_issue_project where CorpNo_=?", handle.getCorpNo()).open();
        for (DataRow row : dataOut) {
            row.setValue("recurring_", row.getBoolean("recurring_"));
            row.setValue("duty_name_", UserList.getName(row.getString("duty_user_")));
            row.setValue("auditor_name_", UserList.getName(row.getString("auditor_")));
            row.setValue("recheck_user_name_", UserList.getName(row.getString("recheck_user_")));
            row.setValue("create_user_name_", UserList.getName(row.getString("create_user_")));
            row.setValue("create_date_", row.getDatetime("create_time_").getDate());
            // Integer percentage of finished children, truncated; for example, 1 of 3 gives 33.
            // Zero children gives 0 instead of dividing by zero.
            row.setValue("need_percent", row.getInt("child") == 0 ? 0 : row.getInt("need_finish") * 100 / row.getInt("child"));
            row.setValue("percent", row.getInt("need_percent"));
            List<String> keys = new ArrayList<>(), values = new ArrayList<>();
            // locate also moves the projects cursor, so the getBoolean below reads the status_N_
            // flags of this order's project.
            boolean found = projects.locate("code_", row.getString("project_"));
            for (ApplyStatusEnum item : ApplyStatusEnum.values())
                if (!found || projects.getBoolean("status_" + item.ordinal() + "_")) {
                    keys.add(String.valueOf(item.ordinal()));
                    values.add(item.name());
                }
            row.setValue("project_key_", String.join(",", keys));
            row.setValue("project_value_", String.join(",", values));
        }
        SvrIssueMine.marks(handle, dataOut);
        return dataOut.setOk();
    }

    /** 近三个月的工单：总数 total、各审核状态的数量 status1 至 status5，工单（任务）总数 isstotal、已上线或关闭的 finish、
     * 其余 unfinish 与其平均等待天数 delaydays */
    public DataSet searchApplyStatistical(IHandle handle, DataRow headIn) {
        // Covers orders created within the last three months. In MySQL, a sum over a comparison
        // counts the rows where it is true. isstotal repeats total, and delaydays averages the age
        // in days of orders below 已上线, rounded to one decimal, or 0 when there are none.
        DataSet dataOut = new ParamQuery("select count(*) as total,sum(check_status_=1) as status1,sum(check_status_=2) as status2,"
                + "sum(check_status_=3) as status3,sum(check_status_=4) as status4,sum(check_status_=5) as status5,"
                + "count(*) as isstotal,sum(status_>=?) as finish,sum(status_<?) as unfinish,"
                + "ifnull(round(avg(case when status_<? then datediff(now(),create_time_) end),1),0) as delaydays "
                + "from s_issue_apply_total where CorpNo_=? and create_time_>=?", ApplyStatusEnum.已上线.ordinal(),
                ApplyStatusEnum.已上线.ordinal(), ApplyStatusEnum.已上线.ordinal(), handle.getCorpNo(),
                new Datetime().inc(Datetime.DateType.Month, -3)).open();
        // Each sum is re-stored through getInt so these fields go out as integers like the count
        // fields.
        for (String field : new String[] { "status1", "status2", "status3", "status4", "status5", "finish", "unfinish" })
            dataOut.setValue(field, dataOut.getInt(field));
        return dataOut.setOk();
    }

    /** 用户在 start_date_ 至 end_date_（含）间取消月亮标记（开始处理，s_issue_apply_flow 的 mark_ 2）时已上线的工单：部门 dept_、
     * 人员 review_name_、开始状态 old_status_、完成状态 status_、标记时间 create_time_、完成时间 finish_time_ 与其间的耗时 cost_time_
     * （小时）；条件 dept_（人员的部门） */
    @DataValidate(value = "start_date_", name = "起始日期")
    @DataValidate(value = "end_date_", name = "截止日期")
    public DataSet trackIssue(IHandle handle, DataRow headIn) {
        // Selects only flow rows with mark 2, status_ 已上线, and a cancel time inside the date
        // range, end day included. cost_time_ uses the expression shared from
        // SvrIssueDeveloperTimeReport.
        ParamQuery query = new ParamQuery("select d.Name_ as dept_,u.Name_ as review_name_,t.apply_no_,t.apply_classify_,"
                + "t.title_,f.old_status_,f.status_,f.create_time_,f.cancel_time_ as finish_time_,"
                + SvrIssueDeveloperTimeReport.HOURS + " as cost_time_,t.practical_time_ from s_issue_apply_flow f join "
                + "s_issue_apply_total t on t.CorpNo_=f.CorpNo_ and t.apply_no_=f.apply_no_ left join s_userinfo u on "
                + "u.CorpNo_=f.CorpNo_ and u.Code_=f.user_code_ left join s_dept d on d.CorpNo_=f.CorpNo_ and "
                + "d.Code_=u.DeptCode_ where f.CorpNo_=? and f.mark_=2 and f.status_=? and f.cancel_time_>=? and "
                + "f.cancel_time_<?", handle.getCorpNo(), ApplyStatusEnum.已上线.ordinal(), headIn.getFastDate("start_date_"),
                headIn.getFastDate("end_date_").inc(Datetime.DateType.Day, 1));
        // dept_ matches the department of the user who set the mark, not the order's responsible
        // department.
        if (headIn.hasValue("dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("dept_"));
        return query.add("order by f.cancel_time_").open().setOk();
    }

    /** 审核工单 apply_no_：status_ 1 为需求审核（待审核的工单），2 为方案审核（待复核的工单）；isAgree_ 为 true
     * 时通过（需求通过后待复核，方案通过后已复核），否则结案，reason_ 记为审核意见 */
    @DataValidate(value = "apply_no_", name = "工单号")
    public boolean audit(IHandle handle, DataRow headIn) throws WorkingException {
        int stage = headIn.getInt("status_");
        // Stage 1 moves orders in check status 1; any other stage moves orders in 3. Rejection
        // always gives 5. Approval gives 3 for stage 1 and 4 otherwise; for example, an approved
        // stage 2 moves 3 to 4.
        int from = stage == 1 ? 1 : 3;
        int to = !headIn.getBoolean("isAgree_") ? 5 : stage == 1 ? 3 : 4;
        // The expected check status is part of the WHERE clause, so an order in any other state
        // updates zero rows and is refused instead of skipping a stage.
        if (new ParamQuery("update s_issue_apply_total set check_status_=?,check_reason_=?,update_user_=?,update_time_=? "
                + "where CorpNo_=? and apply_no_=? and check_status_=?", to, headIn.getString("reason_"),
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), headIn.getString("apply_no_"), from).execute() == 0)
            throw new WorkingException("工单不在待审核状态：%s", headIn.getString("apply_no_"));
        if (stage != 1 && to == 4) {
            // An approved plan is copied into a new order through SvrIssueApplyAppend.append,
            // taking the title, description, type, urgency, project and submitter of the reviewed
            // order.
            DataRow order = download(handle, headIn).current();
            String taskNo = new SvrIssueApplyAppend().append(handle, DataRow.of("title_", order.getString("title_"),
                    "description_", order.getString("description_"), "type_", order.getInt("type_"), "urgency_",
                    order.getString("urgency_"), "project_", order.getString("project_"), "apply_user_",
                    order.getString("apply_user_"))).getString("apply_no_");
            // append gives 需求 orders apply_ and check status 1, so the new row is reset to a plain
            // task (apply_ 0, task_ 1, check status 0). It is placed under the reviewed order and
            // takes that order's responsible department and person.
            new ParamQuery("update s_issue_apply_total set parent_=?,apply_=0,task_=1,check_status_=0,duty_dept_=?,duty_user_=? "
                    + "where CorpNo_=? and apply_no_=?", order.getString("apply_no_"), order.getString("duty_dept_"),
                    order.getString("duty_user_"), handle.getCorpNo(), taskNo).execute();
        }
        return true;
    }

    /** 使用中的工作人员，条件 duty_dept_（所属部门）；各行另带各任务状态序号为名的字段，表示是否负责该状态 */
    public DataSet searchMyAuditor(IHandle handle, DataRow headIn) {
        // Because of the left join, staff whose account is missing still appear, with empty name
        // and department. A duty_dept_ filter drops them, since their DeptCode_ is null.
        ParamQuery query = new ParamQuery("select a.UID_,a.review_user_,u.Name_ as review_username_,a.default_,a.remark_,"
                + "u.Mobile_,u.DeptCode_ from s_issue_auditor a left join s_userinfo u on u.CorpNo_=a.CorpNo_ and "
                + "u.Code_=a.review_user_ where a.CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("duty_dept_"))
            query.add("and u.DeptCode_=?", headIn.getString("duty_dept_"));
        DataSet dataOut = query.add("order by a.UID_").open();
        // Only in-use status assignments are loaded, once, and searched for each staff row.
        DataSet flows = new ParamQuery("select review_user_,apply_status_ from s_issue_flow_status where CorpNo_=? and used_=?",
                handle.getCorpNo(), UsedEnum.使用中.ordinal()).open();
        for (DataRow row : dataOut) {
            row.setValue("default_", row.getBoolean("default_"));
            // Fields 0 to 7 are each true when an in-use assignment exists for this person and
            // that status number.
            for (int i = 0; i < 8; i++)
                row.setValue(String.valueOf(i), flows.locate("review_user_;apply_status_", row.getString("review_user_"), i));
        }
        return dataOut.setOk();
    }

    /** 增加工作人员：帐号 Code_（无则为 review_user_）、备注 remark_、是否默认 default_ */
    @DataValidate(value = "review_user_", name = "工作人员")
    public boolean applyCheckSet(IHandle handle, DataRow headIn) throws WorkingException {
        // Code_ takes precedence; review_user_ only has to be present to pass validation.
        String userCode = headIn.hasValue("Code_") ? headIn.getString("Code_") : headIn.getString("review_user_");
        // The user must exist and must not already be a staff member before the insert.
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

    /**
     * Updates only remark_ and default_ of staff member uid. Zero affected rows means there is no
     * such staff member and raises an error.
     */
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
        // Reading the staff row first throws when uid is unknown, before anything is deleted. It
        // also supplies the account whose status assignments are removed with it.
        DataSet auditor = downloadAuditor(handle, DataRow.of("UID_", headIn.getString("uid")));
        new ParamQuery("delete from s_issue_flow_status where CorpNo_=? and review_user_=?", handle.getCorpNo(),
                auditor.getString("review_user_")).execute();
        new ParamQuery("delete from s_issue_auditor where CorpNo_=? and UID_=?", handle.getCorpNo(), headIn.getInt("uid"))
                .execute();
        return true;
    }

    /** 登记任务（task_ 为真，须有项目、责任部门），parent_ 为其上级任务，返回其任务号 apply_no_ */
    @DataValidate(value = "project_", name = "项目")
    @DataValidate(value = "title_", name = "标题")
    @DataValidate(value = "duty_dept_", name = "责任部门")
    @DataValidate(value = "apply_user_", name = "提报人")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The new order is created with status 待处理 by SvrIssueApplyAppend.append. It is then
        // turned into a task with its parent and its responsible department and person. The
        // returned dataset carries the new apply_no_.
        DataSet dataOut = new SvrIssueApplyAppend().append(handle, headIn);
        new ParamQuery("update s_issue_apply_total set parent_=?,task_=1,duty_dept_=?,duty_user_=? where CorpNo_=? and apply_no_=?",
                headIn.getString("parent_"), headIn.getString("duty_dept_"), headIn.getString("duty_user_"),
                handle.getCorpNo(), dataOut.getString("apply_no_")).execute();
        return dataOut;
    }

    /** 各任务状态的任务数 count，表头 total 为全部任务数 */
    public DataSet countHeadByStatus(IHandle handle, DataRow headIn) {
        // Statuses with no orders produce no row. total in the head is the sum of the counts.
        DataSet dataOut = new ParamQuery("select status_,count(*) as count from s_issue_apply_total where CorpNo_=? "
                + "group by status_", handle.getCorpNo()).open();
        int total = 0;
        for (DataRow row : dataOut)
            total += row.getInt("count");
        dataOut.head().setValue("total", total);
        return dataOut.setOk();
    }

    /** 任务 apply_no_ 的一笔 */
    @DataValidate(value = "apply_no_", name = "任务号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Reuses search with only apply_no_ set, so the row carries all derived fields and no
        // other filter applies.
        DataSet dataOut = search(handle, DataRow.of("apply_no_", headIn.getString("apply_no_")));
        if (dataOut.eof())
            throw new WorkingException("任务不存在：%s", headIn.getString("apply_no_"));
        return dataOut;
    }

    /** 任务 apply_no_ 置于表头（另带建档与更新人员的姓名、审批意见 reason_、是否已可分解为任务 requirement_），其下级任务为各笔 */
    @DataValidate(value = "apply_no_", name = "任务号")
    public DataSet downloadAllApply(IHandle handle, DataRow headIn) throws WorkingException {
        DataRow order = download(handle, headIn).current();
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head().copyValues(order);
        head.setValue("AppUser_", UserList.getName(head.getString("create_user_")));
        head.setValue("UpdateUser_", UserList.getName(head.getString("update_user_")));
        head.setValue("reason_", head.getString("check_reason_"));
        head.setValue("apply_", head.getBoolean("apply_"));
        // requirement_ is true only for orders flagged apply_ whose plan review reached check
        // status 4, the state audit leaves an approved plan in.
        head.setValue("requirement_", head.getBoolean("apply_") && head.getInt("check_status_") == 4);
        head.setValue("required_recheck_", head.getBoolean("required_recheck_"));
        int it = 0;
        // Children are the orders whose parent_ is this one, listed newest first by search. it_
        // numbers them from 1.
        for (DataRow child : search(handle, DataRow.of("parent_", order.getString("apply_no_")))) {
            DataRow row = dataOut.append().current().copyValues(child);
            row.setValue("it_", ++it);
            // type_name indexes the task-type enum by the stored type_, so a value outside the
            // enum's range throws.
            row.setValue("type_name", ApplyTaskTypeEnum.values()[child.getInt("type_")].name());
            row.setValue("duty_user_name", child.getString("duty_name_"));
            row.setValue("issue_num_", child.getInt("child"));
            row.setValue("finish", child.getInt("need_finish"));
            row.setValue("percent", child.getInt("need_percent"));
        }
        return dataOut.setOk();
    }

    /** 修改任务 apply_no_：须复核时须有复核人员；状态改为已上线及以后时记下实际完成时间；状态的变更（备注 remark_）与主要栏位的变更记入日志 */
    @DataValidate(value = "apply_no_", name = "任务号")
    @DataValidate(value = "title_", name = "标题")
    public boolean modifyApply(IHandle handle, DataRow headIn) throws WorkingException {
        DataRow old = download(handle, headIn).current();
        // Input values are laid over the stored row, so fields the caller omits keep their stored
        // values in the update.
        DataRow row = new DataRow().copyValues(old).copyValues(headIn);
        // Checked on the merged row, so a stored recheck person still satisfies the rule.
        if (row.getBoolean("required_recheck_") && !row.hasValue("recheck_user_"))
            throw new WorkingException("复核人员不允许为空");
        int status = row.getInt("status_");
        // Below 已上线 the completion time is cleared. At or after it, an existing time is kept,
        // otherwise now is stamped; for example, the first move to 已上线 records now and later edits
        // keep that time.
        Datetime practical = status < ApplyStatusEnum.已上线.ordinal() ? null
                : old.hasValue("practical_time_") ? old.getDatetime("practical_time_") : new Datetime();
        new ParamQuery("update s_issue_apply_total set title_=?,description_=?,status_=?,schedule_time_=?,practical_time_=?,"
                + "project_=?,duty_dept_=?,duration_=?,type_=?,level_=?,apply_user_=?,recheck_user_=?,duty_user_=?,auditor_=?,"
                + "recurring_=?,required_recheck_=?,update_user_=?,update_time_=? where CorpNo_=? and apply_no_=?",
                row.getString("title_"), row.getString("description_"), status,
                row.hasValue("schedule_time_") ? row.getDatetime("schedule_time_") : null, practical, row.getString("project_"),
                row.getString("duty_dept_"), row.getDouble("duration_"), row.getInt("type_"), row.getString("level_"),
                row.getString("apply_user_"), row.getString("recheck_user_"), row.getString("duty_user_"),
                row.getString("auditor_"), row.getBoolean("recurring_"), row.getBoolean("required_recheck_"),
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), old.getString("apply_no_")).execute();
        // A status change is logged with the new status name and the caller's remark_.
        if (status != old.getInt("status_"))
            log(handle, old.getString("apply_no_"), true, ApplyStatusEnum.values()[status].name(), row.getString("remark_"));
        String[][] fields = { { "title_", "标题" }, { "schedule_time_", "预计完成" }, { "duration_", "预计工时" },
                { "level_", "优先级" }, { "duty_user_", "责任人" }, { "auditor_", "结案人员" }, { "recheck_user_", "复核人员" } };
        for (String[] field : fields) {
            String from = old.getString(field[0]), to = row.getString(field[0]);
            // A non-empty new schedule time is rendered through Datetime.toString before it is
            // compared with the stored text.
            if (field[0].equals("schedule_time_") && !to.isEmpty())
                to = row.getDatetime(field[0]).toString();
            // Durations are compared as numbers, so equal values written differently, such as 2
            // and 2.0, log nothing.
            if (field[0].equals("duration_"))
                to = old.getDouble(field[0]) == row.getDouble(field[0]) ? from : String.valueOf(row.getDouble(field[0]));
            // Each changed field logs one content line such as 标题：old → new, with an empty remark.
            if (!from.equals(to))
                log(handle, old.getString("apply_no_"), false, String.format("%s：%s → %s", field[1], from, to), "");
        }
        return true;
    }

    /** 记一笔任务日志：statusLog 为状态的变更，否则为内容的变更 */
    static void log(IHandle handle, String applyNo, boolean statusLog, String content, String remark) {
        // Written with the caller's account and the current time. statusLog separates status
        // changes from field changes.
        new ParamQuery("insert into s_issue_apply_log (CorpNo_,apply_no_,status_log_,content_,remark_,change_user_,change_time_) "
                + "values (?,?,?,?,?,?,?)", handle.getCorpNo(), applyNo, statusLog, content, remark, handle.getUserCode(),
                new Datetime()).execute();
    }

    /** 月亮标记（开始处理）的跟踪：条件 apply_no_，或 exec_user_、exec_dept_（其部门的人员）与标记时间 create_time__from 至
     * create_time__to；开始状态 old_status_，取消标记时的完成状态 status_（未取消时同开始状态），当前状态 current_status_，耗时 cost_time_（小时） */
    public DataSet searchTrackIssue(IHandle handle, DataRow headIn) {
        // ifnull shows the starting status for marks not yet cancelled. cost_time_ reuses the
        // shared hours expression.
        ParamQuery query = new ParamQuery("select f.create_time_,f.cancel_time_ as finish_time_,f.old_status_,"
                + "ifnull(f.status_,f.old_status_) as status_,t.status_ as current_status_,f.user_code_ as exec_user_,"
                + "t.apply_no_,t.title_,t.level_,p.name_ as project_,"
                + SvrIssueDeveloperTimeReport.HOURS + " as cost_time_ from s_issue_apply_flow f "
                + "join s_issue_apply_total t on t.CorpNo_=f.CorpNo_ and t.apply_no_=f.apply_no_ "
                + "left join s_issue_project p on p.CorpNo_=t.CorpNo_ and p.code_=t.project_ where f.CorpNo_=? and f.mark_=2",
                handle.getCorpNo());
        if (headIn.hasValue("apply_no_"))
            query.add("and f.apply_no_=?", headIn.getString("apply_no_"));
        if (headIn.hasValue("exec_user_"))
            query.add("and f.user_code_=?", headIn.getString("exec_user_"));
        if (headIn.hasValue("exec_dept_"))
            query.add("and f.user_code_ in (select Code_ from s_userinfo where CorpNo_=? and DeptCode_=?)",
                    handle.getCorpNo(), headIn.getString("exec_dept_"));
        if (headIn.hasValue("create_time__from"))
            query.add("and f.create_time_>=?", headIn.getFastDate("create_time__from"));
        if (headIn.hasValue("create_time__to"))
            query.add("and f.create_time_<?", headIn.getFastDate("create_time__to").inc(Datetime.DateType.Day, 1));
        DataSet dataOut = query.add("order by f.create_time_").open();
        for (DataRow row : dataOut) {
            row.setValue("exec_name_", UserList.getName(row.getString("exec_user_")));
            // date_ is the date part of the mark time.
            row.setValue("date_", row.getDatetime("create_time_").getDate());
        }
        return dataOut.setOk();
    }
}
