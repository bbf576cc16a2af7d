/*
 * Handles a user's own view of orders. Marks 1 to 3 are rows in s_issue_apply_flow that stay
 * active until cancel_time_ is set. modify toggles a mark by cancelling the active row or
 * inserting a new one; without type_ it saves the user's three remarks in s_issue_mine.
 * searchByIssue lists orders that carry an active mark 1 and uses marks to attach all three of the
 * user's marks to each row.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyFlowEntity.IssueApplyTypeEnum;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 我的关注：用户对工单的标记（s_issue_apply_flow，mark_ 1 关注）与其备注（s_issue_mine）
 */
@Component
public class SvrIssueMine implements IService {

    /** 各记录（工单 apply_no_）另带当前用户未取消的标记 type1_、type2_、type3_ */
    public static void marks(IHandle handle, DataSet dataSet) {
        // Loads all of the user's active marks in one query, then looks each one up in memory
        // instead of querying per row.
        DataSet marks = new ParamQuery("select apply_no_,mark_ from s_issue_apply_flow where CorpNo_=? and user_code_=? "
                + "and cancel_time_ is null", handle.getCorpNo(), handle.getUserCode()).open();
        // Each row gets type1_, type2_ and type3_, set from a locate on the pair of its apply_no_
        // and that mark number.
        for (DataRow row : dataSet)
            for (int mark = 1; mark <= 3; mark++)
                row.setValue("type" + mark + "_", marks.locate("apply_no_;mark_", row.getString("apply_no_"), mark));
    }

    /** 当前用户关注的工单：条件 searchText_（标题或工单号包含）、status_（-1 为未上线）、duty_user_ */
    public DataSet searchByIssue(IHandle handle, DataRow headIn) {
        // COST_TIME adds cost_time_, the order's total mark 2 hours counted over all users, not
        // just the current one.
        ParamQuery query = new ParamQuery("select t.*,p.name_ as project_name_" + SvrIssueDeveloperTimeReport.COST_TIME
                + " from s_issue_apply_flow f "
                + "join s_issue_apply_total t on t.CorpNo_=f.CorpNo_ and t.apply_no_=f.apply_no_ "
                + "left join s_issue_project p on p.CorpNo_=t.CorpNo_ and p.code_=t.project_ "
                + "where f.CorpNo_=? and f.user_code_=? and f.mark_=1 and f.cancel_time_ is null",
                handle.getCorpNo(), handle.getUserCode());
        // The search text is wrapped in % on both sides, and the OR is in brackets so it cannot
        // escape the fixed conditions.
        if (headIn.hasValue("searchText_"))
            query.add("and (t.title_ like ? or t.apply_no_ like ?)", "%" + headIn.getString("searchText_") + "%",
                    "%" + headIn.getString("searchText_") + "%");
        // -1 means every status before 已上线; any other given value is matched exactly.
        if ("-1".equals(headIn.getString("status_")))
            query.add("and t.status_<?", ApplyStatusEnum.已上线.ordinal());
        else if (headIn.hasValue("status_"))
            query.add("and t.status_=?", headIn.getInt("status_"));
        if (headIn.hasValue("duty_user_"))
            query.add("and t.duty_user_=?", headIn.getString("duty_user_"));
        DataSet dataOut = query.add("order by f.create_time_ desc").open();
        for (DataRow row : dataOut)
            row.setValue("duty_user_name", UserList.getName(row.getString("duty_user_")));
        marks(handle, dataOut);
        return dataOut.setOk();
    }

    /** 当前用户对工单 apply_no_ 的备注 remark1_ 至 remark3_ */
    @DataValidate(value = "apply_no_", name = "任务编号")
    public DataSet download(IHandle handle, DataRow headIn) {
        // When the user has no remarks yet, a row holding only apply_no_ is appended, so the
        // caller always gets one record.
        DataSet dataOut = new ParamQuery("select apply_no_,remark1_,remark2_,remark3_ from s_issue_mine where CorpNo_=? "
                + "and user_code_=? and apply_no_=?", handle.getCorpNo(), handle.getUserCode(), headIn.getString("apply_no_"))
                .open();
        if (dataOut.eof())
            dataOut.append().setValue("apply_no_", headIn.getString("apply_no_"));
        return dataOut.setOk();
    }

    /** type_ 为 1 至 3 时切换当前用户对工单 apply_no_ 的该标记（取消时记下工单当时的状态），否则保存其备注 */
    @DataValidate(value = "apply_no_", name = "任务编号")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        String applyNo = headIn.getString("apply_no_");
        DataSet order = new ParamQuery("select status_ from s_issue_apply_total where CorpNo_=? and apply_no_=?",
                handle.getCorpNo(), applyNo).open();
        // The status is read first both to reject unknown orders and to record it on the flow row.
        if (order.eof())
            throw new WorkingException("任务不存在：%s", applyNo);
        if (!headIn.hasValue("type_")) {
            // Without type_, the three remarks are written as an insert that a duplicate key turns
            // into an update of all three, blank values included.
            new ParamQuery("insert into s_issue_mine (CorpNo_,user_code_,apply_no_,remark1_,remark2_,remark3_) "
                    + "values (?,?,?,?,?,?) on duplicate key update remark1_=values(remark1_),remark2_=values(remark2_),"
                    + "remark3_=values(remark3_)", handle.getCorpNo(), handle.getUserCode(), applyNo,
                    headIn.getString("remark1_"), headIn.getString("remark2_"), headIn.getString("remark3_")).execute();
            return true;
        }
        int mark = headIn.getInt("type_");
        // Only 1, 2 and 3 are accepted; a type_ of 0 or 4 is rejected.
        if (mark < 1 || mark > 3)
            throw new WorkingException("标记类别错误：%s", headIn.getString("type_"));
        // An active mark is cancelled by stamping cancel_time_ and writing the order's current
        // status into status_. When no mark was active, a new row is inserted with that status in
        // old_status_. Three calls therefore add, cancel, then add a fresh row; the cancelled row
        // is never revived.
        if (new ParamQuery("update s_issue_apply_flow set cancel_time_=?,status_=? where CorpNo_=? and user_code_=? "
                + "and apply_no_=? and mark_=? and cancel_time_ is null", new Datetime(), order.getInt("status_"),
                handle.getCorpNo(), handle.getUserCode(), applyNo, mark).execute() == 0)
            new ParamQuery("insert into s_issue_apply_flow (CorpNo_,apply_no_,user_code_,type_,mark_,old_status_,create_time_) "
                    + "values (?,?,?,?,?,?,?)", handle.getCorpNo(), applyNo, handle.getUserCode(),
                    IssueApplyTypeEnum.任务.ordinal(), mark, order.getInt("status_"), new Datetime()).execute();
        return true;
    }
}
