/*
 * Handles daily work reports of the caller's corp: a filtered search, creating a report with a
 * generated code, reading one by Code_, and updating one. append and modify share check for
 * validation and fill for copying the editable fields from the request. Both answer through result
 * with the stored Code_, Status_ and UID_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.WorkReportInfoEntity;
import site.obvoro.common.core.WorkingException;

/**
 * 个人工作日报：查询（search）、编写（append）、读取（download）与修改（modify）
 */
@Component
public class SvrWorkReportMine implements IService {

    /** 条件：UserName_（发布人）、Status_（空为全部）、ApplicantDate_From_ 至 ApplicantDate_To_（发布日）；新的在前 */
    public DataSet search(IHandle handle, DataRow headIn) {
        // Reports are always limited to the caller's CorpNo_. Date bounds use the first ten
        // characters of the inputs, so each given bound must have at least that many.
        DataSet dataOut = EntityMany.open(handle, WorkReportInfoEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("UserName_"))
                where.eq("UserName_", headIn.getString("UserName_"));
            if (headIn.hasValue("Status_"))
                where.eq("Status_", headIn.getInt("Status_"));
            if (headIn.hasValue("ApplicantDate_From_"))
                where.gte("FilingDate_", headIn.getString("ApplicantDate_From_").substring(0, 10));
            // The upper bound is that day at 23:59:59, so the whole end day is included.
            if (headIn.hasValue("ApplicantDate_To_"))
                where.lte("FilingDate_", headIn.getString("ApplicantDate_To_").substring(0, 10) + " 23:59:59");
        }).dataSet();
        // Sorted in memory by FilingDate_ as text, newest first. Text order matches time order for
        // the fixed-width date-time format.
        dataOut.records().sort(Comparator.comparing((DataRow row) -> row.getString("FilingDate_")).reversed());
        dataOut.first();
        return dataOut.setOk();
    }

    /** 编写日报：发布人 UserName_ 未给出时为当前用户；返回 Code_ 与 Status_ */
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        check(headIn);
        // The code is WR plus fifteen digits: two-digit year, month, day, hour, minute, second and
        // milliseconds.
        String code = "WR" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
        // The set is opened with UID_=0 as its condition and used only for the insert.
        WorkReportInfoEntity item = EntityMany.open(handle, WorkReportInfoEntity.class, where -> where.eq("UID_", 0))
                .insert(row -> {
                    row.setCorpNo_(handle.getCorpNo());
                    row.setCode_(code);
                    // UserCode_ is always the signed-in user, even when UserName_ from the request
                    // names someone else.
                    row.setUserCode_(handle.getUserCode());
                    row.setUserName_(headIn.hasValue("UserName_") ? headIn.getString("UserName_")
                            : handle.getSession().getUserName());
                    row.setAppDate_(new Datetime());
                    fill(row, headIn);
                });
        return result(item);
    }

    /**
     * Reads one report by its Code_ key and fails when none exists.
     */
    @DataValidate(value = "Code_", name = "日报编号")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return EntityOne.open(handle, WorkReportInfoEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new WorkingException("日报不存在：" + headIn.getString("Code_"))).dataSet().setOk();
    }

    /** 修改日报 Code_ 的内容与状态；返回 Code_ 与 Status_ */
    @DataValidate(value = "Code_", name = "日报编号")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Validation runs before the report is loaded, so bad input fails without a read.
        check(headIn);
        WorkReportInfoEntity item = EntityOne.open(handle, WorkReportInfoEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new WorkingException("日报不存在：" + headIn.getString("Code_")))
                .update(row -> fill(row, headIn)).get();
        return result(item);
    }

    /**
     * CompletedWork_ is required, and Status_ must be a valid ReportStatusEnum index, from 0 up to
     * the enum's size minus one.
     */
    private static void check(DataRow headIn) throws WorkingException {
        if (!headIn.hasValue("CompletedWork_"))
            throw new WorkingException("今日完成工作不允许为空");
        int status = headIn.getInt("Status_");
        if (status < 0 || status >= WorkReportInfoEntity.ReportStatusEnum.values().length)
            throw new WorkingException("状态仅支持：0.草稿、1.发布");
    }

    private static void fill(WorkReportInfoEntity row, DataRow headIn) {
        row.setCompletedWork_(headIn.getString("CompletedWork_"));
        row.setUnfinishedWork_(headIn.getString("UnfinishedWork_"));
        row.setCoordinateWork_(headIn.getString("CoordinateWork_"));
        row.setDeptName_(headIn.getString("DeptName_"));
        row.setStatus_(headIn.getInt("Status_"));
        // An empty FilingDate_ means now. A ten-character date-only value gets 00:00:00 appended
        // before parsing with Datetime.FORMAT, and text that does not fit the format makes
        // LocalDateTime.parse throw.
        String filingDate = headIn.getString("FilingDate_");
        row.setFilingDate_(Utils.isEmpty(filingDate) ? new Datetime()
                : new Datetime(LocalDateTime.parse(filingDate.length() == 10 ? filingDate + " 00:00:00" : filingDate,
                        Datetime.FORMAT)));
    }

    /**
     * Answers with a single record rather than a head, carrying UID_ as well as Code_ and Status_.
     */
    private static DataSet result(WorkReportInfoEntity item) {
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Code_", item.getCode_()).setValue("Status_", item.getStatus_())
                .setValue("UID_", item.getUID_());
        return dataOut.setOk();
    }
}
