/*
 * Serves server update requests for the current account: counting them by status, searching,
 * reading, creating, editing and cloning. Every query is narrowed to the caller's corp number
 * through the shared where builder, which also applies the date range, server flag and free text;
 * only search adds the status filter, so the counts show all statuses under the same conditions.
 * New requests get a per-day sequence number and start awaiting review, and modify answers through
 * download so names are filled the same way.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.manage.entity.ApplyUpdateServerEntity;
import site.obvoro.admin.manage.entity.ApplyUpdateServerEntity.UpdateServerStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;

/**
 * 本帐套的服务器更新申请
 */
@Component
@Description("更新申请表")
public class SvrApplyUpdateServer implements IService {
    /** 服务器的旗标字段 */
    private static final List<String> SERVERS = List.of("war_", "oss_", "csp_", "app_", "job_");

    @Description("各状态 status_ 的申请笔数 count，表头 total 为合计（申请日期、服务器与查询条件同 search，不分状态）")
    public DataSet countByStatus(IHandle handle, DataRow headIn) {
        // TreeMap keeps status ordinals ascending, so output rows come out in status order.
        Map<Integer, Integer> counts = new TreeMap<>();
        // Passing false leaves status_ out of the filter. Example: statuses 0, 0, 2 give {0=2,
        // 2=1}; a status with no requests gets no row.
        EntityMany.open(handle, ApplyUpdateServerEntity.class, where(handle, headIn, false))
                .stream()
                .forEach(item -> counts.merge(item.getStatus_().ordinal(), 1, Integer::sum));
        DataSet dataOut = new DataSet();
        counts.forEach((status, count) -> dataOut.append().setValue("status_", status).setValue("count", count));
        // total is the sum of all counts, 3 in the example; with no matches the body is empty and
        // total is 0.
        dataOut.head().setValue("total", counts.values().stream().mapToInt(Integer::intValue).sum());
        return dataOut.setOk();
    }

    @Description("申请日期 AppDateFrom_ 至 AppDateTo_ 的申请，可选状态 status_、服务器 server_（如 war_）与查询条件 SearchText_，新的在前")
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Rows are sorted in memory by UID_, highest first, and each gets the applicant and
        // updater names.
        EntityMany.open(handle, ApplyUpdateServerEntity.class, where(handle, headIn, true))
                .stream()
                .sorted(Comparator.comparing(ApplyUpdateServerEntity::getUID_).reversed())
                .forEach(item -> withNames(dataOut.append().current().loadFromEntity(item)));
        // Rewinds to the first row after appending so callers read from the start.
        dataOut.first();
        return dataOut.setOk();
    }

    @Description("读取一笔申请")
    @DataValidate(value = "update_no_", name = "更新号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // An unknown update number throws before any name lookup.
        DataSet dataOut = EntityOne.open(handle, ApplyUpdateServerEntity.class, headIn.getString("update_no_"))
                .isEmptyThrow(() -> new WorkingException("更新申请不存在"))
                .dataSet();
        withNames(dataOut.current());
        return dataOut.setOk();
    }

    @Description("新增申请（待审核），返回其更新号 update_no_")
    @DataValidate(value = "title_", name = "申请标题")
    public DataSet append(IHandle handle, DataRow headIn) {
        // 更新号为 UP + 年月日 + 本帐套当日的 4 位流水号，如 UP2612170001
        String prefix = "UP" + new Datetime().asLocalDateTime().format(DateTimeFormatter.ofPattern("yyMMdd"));
        // Finds the highest sequence already used today by this corp: the prefix is cut off and
        // the rest parsed as a number; with none, last is 0. Example: numbers ending 0003 and 0007
        // give 7.
        int last = EntityMany.open(handle, ApplyUpdateServerEntity.class, where -> where.eq("corp_no_", handle.getCorpNo())
                .like("update_no_", prefix, SqlWhere.LinkOptionEnum.Left))
                .stream()
                .mapToInt(item -> Integer.parseInt(item.getUpdate_no_().substring(prefix.length())))
                .max()
                .orElse(0);
        // %04d pads to four digits, so last 7 gives prefix + 0008; past 9999 the number just grows
        // longer.
        String updateNo = String.format("%s%04d", prefix, last + 1);
        EntityMany.open(handle, ApplyUpdateServerEntity.class, where -> where.eq("corp_no_", handle.getCorpNo())
                .eq("update_no_", updateNo)).insert(item -> {
                    // Request fields are copied first, then status and failure count are forced,
                    // so any caller-sent values for those two are ignored.
                    copyRequest(item, headIn);
                    item.setStatus_(UpdateServerStatusEnum.待审核);
                    item.setFail_count_(0);
                });
        return new DataSet().append().setValue("update_no_", updateNo).setOk();
    }

    @Description("修改申请；已过待审核的申请只可改其状态")
    @DataValidate(value = "update_no_", name = "更新号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        ApplyUpdateServerEntity entity = EntityOne.open(handle, ApplyUpdateServerEntity.class, headIn.getString("update_no_"))
                .orElseThrow(() -> new WorkingException("更新申请不存在"));
        // Only a request still awaiting review may have its content rewritten; this same test
        // decides whether a title is required.
        boolean pending = entity.getStatus_() == UpdateServerStatusEnum.待审核;
        if (pending && !headIn.hasValue("title_"))
            throw new WorkingException("申请标题 不允许为空");
        // The row is opened again for writing; the first open only read the status.
        EntityOne.open(handle, ApplyUpdateServerEntity.class, headIn.getString("update_no_")).update(item -> {
            if (pending)
                copyRequest(item, headIn);
            // status_ is an ordinal of UpdateServerStatusEnum and may change in any state; an
            // ordinal outside the enum throws ArrayIndexOutOfBoundsException.
            if (headIn.hasValue("status_"))
                item.setStatus_(UpdateServerStatusEnum.values()[headIn.getInt("status_")]);
        });
        // Re-reads the saved row so the reply carries names exactly as download does.
        return download(handle, headIn);
    }

    @Description("再来一次：一笔申请的服务器、sql编号、标题与备注，供新增申请")
    @DataValidate(value = "update_no_", name = "更新号")
    public DataSet copy(IHandle handle, DataRow headIn) throws WorkingException {
        // Goes through download, so an unknown number raises the same error.
        DataRow source = download(handle, headIn).current();
        DataRow row = new DataRow();
        // Only the server flags, sql number, title and remark are carried over; number, status and
        // audit fields stay out so the result can seed a new request.
        for (String field : SERVERS)
            row.setValue(field, source.getBoolean(field));
        row.copyValues(source, "sql_no_", "title_", "remark_");
        DataSet dataOut = new DataSet().append();
        dataOut.current().copyValues(row);
        return dataOut.setOk();
    }

    private static void copyRequest(ApplyUpdateServerEntity item, DataRow headIn) {
        item.setWar_(headIn.getBoolean("war_"));
        item.setOss_(headIn.getBoolean("oss_"));
        item.setCsp_(headIn.getBoolean("csp_"));
        item.setApp_(headIn.getBoolean("app_"));
        item.setJob_(headIn.getBoolean("job_"));
        item.setSql_no_(headIn.getString("sql_no_"));
        item.setTitle_(headIn.getString("title_"));
        item.setRemark_(headIn.getString("remark_"));
    }

    /** 加上申请人与更新人的姓名 */
    private static void withNames(DataRow row) {
        // Names come from the cached user list by user code.
        row.setValue("create_name_", UserList.getName(row.getString("create_user_")));
        row.setValue("update_name_", UserList.getName(row.getString("update_user_")));
    }

    /**
     * Builds the shared filter; byStatus tells whether status_ from the request is applied.
     */
    private static Consumer<SqlWhere> where(IHandle handle, DataRow headIn, boolean byStatus) {
        return where -> {
            where.eq("corp_no_", handle.getCorpNo());
            if (headIn.hasValue("AppDateFrom_"))
                where.gte("create_time_", headIn.getString("AppDateFrom_"));
            // The end value keeps only its first ten characters, a yyyy-MM-dd day, and is extended
            // to 23:59:59 so the whole last day is included.
            if (headIn.hasValue("AppDateTo_"))
                where.lte("create_time_", headIn.getString("AppDateTo_").substring(0, 10) + " 23:59:59");
            if (byStatus && headIn.hasValue("status_"))
                where.eq("status_", headIn.getInt("status_"));
            // server_ becomes a column name only when it is one of SERVERS; any other value adds
            // no server filter.
            if (SERVERS.contains(headIn.getString("server_")))
                where.eq(headIn.getString("server_"), true);
            if (headIn.hasValue("SearchText_")) {
                // The trimmed text is matched against update number, title, sql number and remark,
                // joined by OR inside one AND group.
                String text = headIn.getString("SearchText_").trim();
                where.AND().like("update_no_", text).or().like("title_", text).or().like("sql_no_", text).or().like("remark_", text);
            }
        };
    }
}
