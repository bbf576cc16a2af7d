/*
 * Registers SQL scripts and tracks their review and execution state. Listing and counting share
 * the filter built by where; countByStatus drops the status_ condition so that it tallies every
 * status in range. append issues a per-day sequence number. modify and batchModify route status
 * changes through changeStatus, which stamps executor and time when a script moves into an
 * executed state. modify refuses scripts already executed on main or voided, and batchModify does
 * the same when it changes status_.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.SqlScriptEntity;
import site.obvoro.admin.manage.entity.SqlScriptEntity.SqlScriptPrStatus;
import site.obvoro.admin.manage.entity.SqlScriptEntity.SqlScriptStatus;
import site.obvoro.common.core.WorkingException;

/**
 * MySQL 脚本登记
 */
@Component
@Description("MySQL脚本登记")
public class SvrSqlScript implements IService {
    /** 列表中脚本摘要的长度 */
    private static final int SHORT_LENGTH = 50;

    @Description("各状态 status_ 的脚本笔数 count（登记日期与查询条件同 search，不分状态）")
    public DataSet countByStatus(IHandle handle, DataRow headIn) {
        // The TreeMap yields rows in ascending status ordinal. A status with no scripts gets no
        // row at all rather than a count of 0.
        Map<Integer, Integer> counts = new TreeMap<>();
        EntityMany.open(handle, SqlScriptEntity.class, where(headIn, false))
                .stream()
                .forEach(item -> counts.merge(item.getStatus_().ordinal(), 1, Integer::sum));
        DataSet dataOut = new DataSet();
        counts.forEach((status, count) -> dataOut.append().setValue("status_", status).setValue("count", count));
        return dataOut.setOk();
    }

    @Description("登记日期 AppDateFrom_ 至 AppDateTo_ 的脚本，可选 pr_status_、status_ 与查询条件 SearchText_，新的在前")
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        EntityMany.open(handle, SqlScriptEntity.class, where(headIn, true))
                .stream()
                .sorted(Comparator.comparing(SqlScriptEntity::getUID_).reversed())
                .forEach(item -> {
                    DataRow row = dataOut.append().current().loadFromEntity(item);
                    String script = item.getScript_();
                    // short_script_ keeps the first 50 characters plus "...": a 120-character
                    // script shows 53 characters, and one of exactly 50 is left as it is.
                    row.setValue("short_script_", script.length() > SHORT_LENGTH ? script.substring(0, SHORT_LENGTH) + "..." : script);
                });
        dataOut.first();
        return dataOut.setOk();
    }

    @Description("读取一笔脚本")
    @DataValidate(value = "sql_no_", name = "sql编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return EntityOne.open(handle, SqlScriptEntity.class, headIn.getString("sql_no_"))
                .isEmptyThrow(() -> new WorkingException("sql脚本不存在"))
                .dataSet()
                .setOk();
    }

    @Description("登记脚本，登记人 create_user_ 不填时为当前帐号，返回其 sql编号 sql_no_")
    @DataValidate(value = "script_", name = "sql脚本")
    public DataSet append(IHandle handle, DataRow headIn) {
        // sql编号为 SQL + 年月日 + 当日的 4 位流水号，如 SQL2612170001
        String prefix = "SQL" + new Datetime().asLocalDateTime().format(DateTimeFormatter.ofPattern("yyMMdd"));
        // Finds the highest sequence already used by numbers matching today's prefix. If the
        // largest ends in 0007, last is 7 and the new number ends in 0008, padded to four digits
        // by %04d. For the day's first script last is 0, giving 0001.
        int last = EntityMany.open(handle, SqlScriptEntity.class, where -> where.like("sql_no_", prefix, SqlWhere.LinkOptionEnum.Left))
                .stream()
                .mapToInt(item -> Integer.parseInt(item.getSql_no_().substring(prefix.length())))
                .max()
                .orElse(0);
        String sqlNo = String.format("%s%04d", prefix, last + 1);
        SqlScriptEntity entity = EntityMany.open(handle, SqlScriptEntity.class, where -> where.eq("sql_no_", sqlNo))
                .insert(item -> {
                    item.setSql_no_(sqlNo);
                    item.setScript_(headIn.getString("script_"));
                    item.setRemark_(headIn.getString("remark_"));
                    // pr_status_ is used as an ordinal into SqlScriptPrStatus, so its value must
                    // lie within that enum's range.
                    item.setPr_status_(SqlScriptPrStatus.values()[headIn.getInt("pr_status_")]);
                    item.setStatus_(SqlScriptStatus.待执行);
                    item.setCreate_user_(headIn.hasValue("create_user_") ? headIn.getString("create_user_") : handle.getUserCode());
                    // Version_ starts at 0, and modify adds 1 on every save.
                    item.setVersion_(0);
                });
        return new DataSet().append().setValue("sql_no_", entity.getSql_no_()).setOk();
    }

    @Description("修改脚本；main已执行或已作废的脚本不可再改，已执行的脚本只可改其状态")
    @DataValidate(value = "sql_no_", name = "sql编号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        SqlScriptEntity entity = EntityOne.open(handle, SqlScriptEntity.class, headIn.getString("sql_no_"))
                .orElseThrow(() -> new WorkingException("sql脚本不存在"));
        // status is read before the update and decides which fields may change, even if status_ in
        // the same call moves the script elsewhere.
        SqlScriptStatus status = entity.getStatus_();
        if (status == SqlScriptStatus.main已执行 || status == SqlScriptStatus.已作废)
            throw new WorkingException("不能修改main已执行或已作废的数据");
        // A still-pending script must keep a non-empty script_; in other states script_ is not
        // read.
        if (status == SqlScriptStatus.待执行 && Utils.isEmpty(headIn.getString("script_")))
            throw new WorkingException("sql脚本不允许为空");
        EntityOne.open(handle, SqlScriptEntity.class, headIn.getString("sql_no_")).update(item -> {
            // Script, remark, creator and executor are editable only while pending. In other
            // states only pr_status_, status_ and the version change.
            if (status == SqlScriptStatus.待执行) {
                item.setScript_(headIn.getString("script_"));
                item.setRemark_(headIn.getString("remark_"));
                if (headIn.hasValue("create_user_"))
                    item.setCreate_user_(headIn.getString("create_user_"));
            }
            if (headIn.has("pr_status_"))
                item.setPr_status_(SqlScriptPrStatus.values()[headIn.getInt("pr_status_")]);
            if (headIn.has("status_"))
                changeStatus(handle, item, SqlScriptStatus.values()[headIn.getInt("status_")]);
            if (status == SqlScriptStatus.待执行 && headIn.hasValue("execute_user_"))
                item.setExecute_user_(headIn.getString("execute_user_"));
            // Version_ grows by one per modify call, whatever fields changed.
            item.setVersion_(item.getVersion_() + 1);
        });
        // The response is the script re-read after the update.
        return download(handle, headIn);
    }

    @Description("批量修改：sql_no_ 为以逗号分隔的 sql编号，改其 pr_status_ 或 status_")
    @DataValidate(value = "sql_no_", name = "sql编号")
    public DataSet batchModify(IHandle handle, DataRow headIn) throws WorkingException {
        // Numbers that match no script are skipped; only a list with no match at all is rejected.
        var items = EntityMany.open(handle, SqlScriptEntity.class, where -> where.in("sql_no_", Arrays.asList(headIn.getString("sql_no_").split(","))));
        if (items.size() == 0)
            throw new WorkingException("sql脚本不存在");
        // status_ wins when both fields are sent. If neither is sent, nothing is updated and OK is
        // still returned.
        if (headIn.hasValue("status_")) {
            SqlScriptStatus target = SqlScriptStatus.values()[headIn.getInt("status_")];
            // One executed-on-main or voided script in the list blocks the whole status change, so
            // no row in the batch is touched.
            if (items.stream().anyMatch(item -> item.getStatus_() == SqlScriptStatus.main已执行 || item.getStatus_() == SqlScriptStatus.已作废))
                throw new WorkingException("不能修改main已执行或已作废的数据");
            items.updateAll(item -> changeStatus(handle, item, target));
        } else if (headIn.hasValue("pr_status_")) {
            SqlScriptPrStatus target = SqlScriptPrStatus.values()[headIn.getInt("pr_status_")];
            items.updateAll(item -> item.setPr_status_(target));
        }
        return new DataSet().setOk();
    }

    /** 改为已执行的状态时记下执行人（未填时为当前帐号）与执行时间 */
    private static void changeStatus(IHandle handle, SqlScriptEntity item, SqlScriptStatus target) {
        // Executor and time are stamped only on an actual move into beta or main executed.
        // Re-sending the current status keeps the earlier time, and an executor already recorded
        // is kept.
        if (item.getStatus_() != target && (target == SqlScriptStatus.beta已执行 || target == SqlScriptStatus.main已执行)) {
            if (Utils.isEmpty(item.getExecute_user_()))
                item.setExecute_user_(handle.getUserCode());
            item.setExecute_time_(new Datetime());
        }
        item.setStatus_(target);
    }

    /**
     * With byStatus false the status_ condition is left out, so countByStatus can tally across
     * states while the other filters still apply.
     */
    private static Consumer<SqlWhere> where(DataRow headIn, boolean byStatus) {
        return where -> {
            if (headIn.hasValue("AppDateFrom_"))
                where.gte("create_time_", headIn.getString("AppDateFrom_"));
            if (headIn.hasValue("AppDateTo_"))
                where.lte("create_time_", headIn.getString("AppDateTo_").substring(0, 10) + " 23:59:59");
            if (headIn.hasValue("pr_status_"))
                where.eq("pr_status_", headIn.getInt("pr_status_"));
            if (byStatus && headIn.hasValue("status_"))
                where.eq("status_", headIn.getInt("status_"));
            if (headIn.hasValue("SearchText_")) {
                // The trimmed text is a partial match on number, script, remark or creator.
                String text = headIn.getString("SearchText_").trim();
                where.AND().like("sql_no_", text).or().like("script_", text).or().like("remark_", text).or().like("create_user_", text);
            }
        };
    }
}
