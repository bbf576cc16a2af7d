/*
 * Creates and maintains work orders in s_issue_apply_total. It provides a filtered newest-first
 * list, a single order in the head, creation with a generated number, and edits of the
 * submitter-facing columns. search and download pass rows through names, which turns recurring_
 * into a boolean and adds the creator's name and the creation date. append also serves
 * SvrIssueApply, which creates tasks and approved plans through it and then overwrites the task
 * columns.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.IssueApplyDetailEntity.ApplyTaskTypeEnum;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity.ApplyStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 工单登记（s_issue_apply_total）：查询、读取、增加与修改
 */
@Component
public class SvrIssueApplyAppend implements IService {
    /**
     * Only these column names can be spliced into the date condition; other date_field_ values
     * fall back to create_time_.
     */
    private static final List<String> DATE_FIELDS = List.of("create_time_", "apply_date_", "schedule_time_",
            "practical_time_");

    /** 条件：apply_no_、search_text_（标题或工单号包含）、date_field_ 在 date_from_ 至 date_to_ 之间、level_、
     * apply_user_、status_、type_，至多 max_record_ 笔 */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from s_issue_apply_total where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("apply_no_"))
            query.add("and apply_no_=?", headIn.getString("apply_no_"));
        if (headIn.hasValue("search_text_"))
            query.add("and (title_ like ? or apply_no_ like ?)", "%" + headIn.getString("search_text_") + "%",
                    "%" + headIn.getString("search_text_") + "%");
        String dateField = DATE_FIELDS.contains(headIn.getString("date_field_")) ? headIn.getString("date_field_")
                : "create_time_";
        if (headIn.hasValue("date_from_"))
            query.add("and " + dateField + ">=?", headIn.getFastDate("date_from_"));
        if (headIn.hasValue("date_to_"))
            query.add("and " + dateField + "<?", headIn.getFastDate("date_to_").inc(Datetime.DateType.Day, 1));
        // Values are bound as text; the column names come from this fixed list.
        for (String field : new String[] { "level_", "apply_user_", "status_", "type_" })
            if (headIn.hasValue(field))
                query.add("and " + field + "=?", headIn.getString(field));
        query.add("order by create_time_ desc");
        // A zero or negative max_record_ leaves the result unlimited.
        if (headIn.getInt("max_record_") > 0)
            query.add("limit ?", headIn.getInt("max_record_"));
        DataSet dataOut = query.open();
        for (DataRow row : dataOut)
            names(row);
        return dataOut.setOk();
    }

    /**
     * Stores recurring_ back as a boolean and adds create_user_name_ and create_date_, the date
     * part of create_time_.
     */
    private static void names(DataRow row) {
        row.setValue("recurring_", row.getBoolean("recurring_"));
        row.setValue("create_user_name_", UserList.getName(row.getString("create_user_")));
        row.setValue("create_date_", row.getDatetime("create_time_").getDate());
    }

    /** 工单 apply_no_ 置于 head，另带建档人员 AppUser_ 与更新人员 UpdateUser_ 的姓名 */
    @DataValidate(value = "apply_no_", name = "工单号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet found = new ParamQuery("select * from s_issue_apply_total where CorpNo_=? and apply_no_=?",
                handle.getCorpNo(), headIn.getString("apply_no_")).open();
        if (found.eof())
            throw new WorkingException("工单不存在：%s", headIn.getString("apply_no_"));
        // The order goes into the head of an otherwise empty dataset, so callers read it from
        // head, not from a record.
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.copyValues(found.current());
        names(head);
        head.setValue("AppUser_", UserList.getName(head.getString("create_user_")));
        head.setValue("UpdateUser_", UserList.getName(head.getString("update_user_")));
        return dataOut.setOk();
    }

    /** 登记工单，返回其工单号 apply_no_ */
    @DataValidate(value = "title_", name = "标题")
    @DataValidate(value = "apply_user_", name = "提报人")
    public DataSet append(IHandle handle, DataRow headIn) {
        // Numbers are GD plus the current time to the millisecond as yyMMddHHmmssSSS, fifteen
        // digits, so later orders sort after earlier ones.
        String applyNo = "GD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
        Datetime now = new Datetime();
        // New orders start at 待处理. Only type 需求 sets apply_ and check status 1, the state
        // SvrIssueApply.audit expects for requirement review; other types get 0.
        new ParamQuery("insert into s_issue_apply_total (CorpNo_,apply_no_,title_,description_,status_,type_,urgency_,"
                + "project_,apply_user_,apply_date_,remark_,recurring_,apply_,check_status_,create_user_,create_time_,"
                + "update_user_,update_time_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), applyNo,
                headIn.getString("title_"), headIn.getString("description_"), ApplyStatusEnum.待处理.ordinal(),
                headIn.getInt("type_"), headIn.getString("urgency_"), headIn.getString("project_"),
                headIn.getString("apply_user_"), now, headIn.getString("remark_"), headIn.getBoolean("recurring_"),
                headIn.getInt("type_") == ApplyTaskTypeEnum.需求.ordinal(),
                headIn.getInt("type_") == ApplyTaskTypeEnum.需求.ordinal() ? 1 : 0, handle.getUserCode(), now,
                handle.getUserCode(), now).execute();
        // The number is returned in a record, not the head, which is where SvrIssueApply reads it.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("apply_no_", applyNo);
        return dataOut.setOk();
    }

    /**
     * Rewrites the submitter-facing columns of apply_no_ and recomputes apply_ from type_, leaving
     * status_ and check_status_ as they are. Zero updated rows means the order is missing.
     */
    @DataValidate(value = "apply_no_", name = "工单号")
    @DataValidate(value = "title_", name = "标题")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        if (new ParamQuery("update s_issue_apply_total set title_=?,description_=?,type_=?,urgency_=?,apply_user_=?,"
                + "remark_=?,recurring_=?,apply_=?,update_user_=?,update_time_=? where CorpNo_=? and apply_no_=?",
                headIn.getString("title_"), headIn.getString("description_"), headIn.getInt("type_"),
                headIn.getString("urgency_"), headIn.getString("apply_user_"), headIn.getString("remark_"),
                headIn.getBoolean("recurring_"), headIn.getInt("type_") == ApplyTaskTypeEnum.需求.ordinal(),
                handle.getUserCode(), new Datetime(), handle.getCorpNo(), headIn.getString("apply_no_")).execute() == 0)
            throw new WorkingException("工单不存在：%s", headIn.getString("apply_no_"));
        return true;
    }
}
