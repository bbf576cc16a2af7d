/*
 * Manages task projects in s_issue_project. Each project row carries eight 0/1 columns, status_0_
 * to status_7_, one per task status, saying which statuses the project uses. search and download
 * turn them into booleans through toBoolean, append switches all eight on, and modifyCustomStatus
 * writes them back from booleans.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 任务项目（s_issue_project）：查询、读取、增加、修改与各项目启用的任务状态
 */
@Component
public class SvrIssueProject implements IService {
    /** 任务状态的个数，即 IssueApplyTotalEntity.ApplyStatusEnum 的个数 */
    private static final int STATUS_COUNT = 8;

    /** 条件：search_name_（名称包含）、search_status_（使用状态） */
    public DataSet search(IHandle handle, DataRow headIn) {
        ParamQuery query = new ParamQuery("select * from s_issue_project where CorpNo_=?", handle.getCorpNo());
        if (headIn.hasValue("search_name_"))
            query.add("and name_ like ?", "%" + headIn.getString("search_name_") + "%");
        if (headIn.hasValue("search_status_"))
            query.add("and status_=?", headIn.getInt("search_status_"));
        // Sorted by sort_ and then code_, so projects with equal sort values stay in code order.
        return toBoolean(query.add("order by sort_,code_").open()).setOk();
    }

    @DataValidate(value = "code_", name = "项目代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        return toBoolean(new ParamQuery("select * from s_issue_project where CorpNo_=? and code_=?",
                handle.getCorpNo(), headIn.getString("code_")).open()).setOk();
    }

    private static DataSet toBoolean(DataSet dataSet) {
        for (DataRow row : dataSet)
            for (int i = 0; i < STATUS_COUNT; i++)
                row.setValue("status_" + i + "_", row.getInt("status_" + i + "_") == 1);
        return dataSet;
    }

    /** 增加项目 name_，其各任务状态均启用，返回新的项目代码 code_ */
    @DataValidate(value = "name_", name = "项目名称")
    public DataSet append(IHandle handle, DataRow headIn) {
        // The next code takes the largest code_, drops its first character, adds one and formats
        // the result as P plus four digits: P0041 gives P0042. With no projects yet, the first
        // code is P0001.
        DataRow last = new ParamQuery("select max(code_) as code_ from s_issue_project where CorpNo_=?",
                handle.getCorpNo()).open().current();
        String code = String.format("P%04d",
                Utils.isEmpty(last.getString("code_")) ? 1 : Integer.parseInt(last.getString("code_").substring(1)) + 1);
        // status_ defaults to UsedEnum.使用中 when not given, and type_ is always inserted as 0.
        new ParamQuery("insert into s_issue_project (CorpNo_,code_,name_,status_,type_,sort_,remark_,status_0_,status_1_,"
                + "status_2_,status_3_,status_4_,status_5_,status_6_,status_7_,create_user_,create_time_) values "
                + "(?,?,?,?,0,?,?,1,1,1,1,1,1,1,1,?,?)", handle.getCorpNo(), code, headIn.getString("name_"),
                headIn.hasValue("status_") ? headIn.getInt("status_") : UsedEnum.使用中.ordinal(),
                headIn.getDouble("sort_"), headIn.getString("remark_"), handle.getUserCode(), new Datetime())
                .execute();
        DataSet dataOut = new DataSet();
        // The new code is returned as the only row of the result.
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }

    @DataValidate(value = "code_", name = "项目代码")
    @DataValidate(value = "name_", name = "项目名称")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        // name_, status_, type_, sort_ and remark_ are all overwritten from the request, while the
        // status_0_ to status_7_ flags are left as they are.
        int count = new ParamQuery("update s_issue_project set name_=?,status_=?,type_=?,sort_=?,remark_=? "
                + "where CorpNo_=? and code_=?", headIn.getString("name_"), headIn.getInt("status_"),
                headIn.getInt("type_"), headIn.getDouble("sort_"), headIn.getString("remark_"), handle.getCorpNo(),
                headIn.getString("code_")).execute();
        if (count == 0)
            throw new WorkingException("项目不存在：%s", headIn.getString("code_"));
        return true;
    }

    /** 每行一个项目 code_，以其 status_N_ 更新该项目启用的任务状态 */
    public boolean modifyCustomStatus(IHandle handle, DataSet dataIn) {
        for (DataRow row : dataIn) {
            // Builds one set clause with a placeholder for each of status_0_ to status_7_, so
            // values holds eight flags followed by company and code, in placeholder order.
            StringBuilder sql = new StringBuilder("update s_issue_project set status_0_=?");
            Object[] values = new Object[STATUS_COUNT + 2];
            for (int i = 0; i < STATUS_COUNT; i++) {
                if (i > 0)
                    sql.append(",status_").append(i).append("_=?");
                // Booleans are stored as 1 or 0, the form toBoolean reads back.
                values[i] = row.getBoolean("status_" + i + "_") ? 1 : 0;
            }
            values[STATUS_COUNT] = handle.getCorpNo();
            values[STATUS_COUNT + 1] = row.getString("code_");
            // A code that matches no project updates nothing and raises no error here, unlike
            // modify.
            new ParamQuery(sql + " where CorpNo_=? and code_=?", values).execute();
        }
        return true;
    }
}
