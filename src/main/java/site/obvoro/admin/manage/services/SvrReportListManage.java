/*
 * Report-list management service with four operations. `search` lists report definitions,
 * optionally filtered by code and public flag, and fills in each owner's short name and how many
 * `ReportUsed` rows reference each report. `download` and `modify` locate a single report by
 * class, file name and file type, and throw when none matches. `detail` lists the `ReportUsed`
 * rows for one report code with each corp's short name. `main` generates service client source for
 * this class via `ServiceSign.buildSourceCode`.
 */
package site.obvoro.admin.manage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ReportlistEntity;
import site.obvoro.common.core.entity.ReportusedEntity;

@Component
@Description("管理系统报表")
public class SvrReportListManage implements IService {

    @Description("查询出所有的报表信息")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Only filters whose value is present are applied: a `like` on the trimmed `Code_` and an
        // exact match on `Public_`.
        DataSet dataSet = EntityMany.open(handle, ReportlistEntity.class, query -> {
            if (headIn.hasValue("Code_")) {
                query.like("Code_", headIn.getString("Code_").trim());
            }
            if (headIn.hasValue("Public_")) {
                query.eq("Public_", headIn.getBoolean("Public_"));
            }
        }).dataSet();

        // A set of distinct owner corp numbers; when no report matched, the set is empty and both
        // enrichment queries are skipped.
        Set<String> collect = dataSet.records().stream().map(item -> item.getString("CorpNo_"))
                .collect(Collectors.toSet());
        if (collect != null && collect.size() > 0) {
            MysqlQuery query = new MysqlQuery(handle);
            // Counts `ReportUsed` rows per report code across the whole table; for example, three
            // rows with the same `RptCode_` map that code to "3".
            query.add("select RptCode_,count(*) as Num_ from %s", "ReportUsed");
            query.add("group by RptCode_");
            query.openReadonly();
            Map<String, String> totals = query.toMap("RptCode_", "Num_");

            // Short names are loaded only for the corp numbers that appear in the result.
            Map<String, String> userInfo = EntityMany.open(handle, OurInfoEntity.class, sql -> {
                sql.in("CorpNo_", collect);
            }).dataSet().toMap("CorpNo_", "ShortName_");
            // The entity dataset must be made writable before `setValue` adds the computed
            // columns.
            dataSet.setReadonly(false);
            // `first` rewinds the cursor so the `fetch` loop visits every record from the start.
            dataSet.first();
            while (dataSet.fetch()) {
                String corpNo = dataSet.getString("CorpNo_");
                // A corp with no `OurInfo` row shows its corp number as the short name.
                dataSet.setValue("ShortName_", userInfo.getOrDefault(corpNo, corpNo));

                String rptCode = dataSet.getString("Code_");
                // Reports with no usage rows get an empty `Total_`, not 0.
                dataSet.setValue("Total_", totals.getOrDefault(rptCode, ""));
            }
        }
        return dataSet.setOk();
    }

    @Description("获取报表信息")
    @DataValidates({@DataValidate(value = "Class_", name = "报表类名"),
            @DataValidate(value = "FileName_", name = "报表文件"), @DataValidate(value = "FileType_", name = "输出类型"),})
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String clazz = headIn.getString("Class_");
        String fileName = headIn.getString("FileName_");
        String fileType = headIn.getString("FileType_");

        // The three validated fields together select the report; no match raises "报表不存在".
        return EntityOne.open(handle, ReportlistEntity.class, query -> {
            query.eq("Class_", clazz).eq("FileName_", fileName).eq("FileType_", fileType);
        }).isEmptyThrow(() -> new WorkingException("报表不存在"))//
                .dataSet().setOk();
    }

    @Description("修改报表信息")
    @DataValidates({@DataValidate(value = "Class_", name = "报表类名"),
            @DataValidate(value = "FileName_", name = "报表文件"), @DataValidate(value = "FileType_", name = "输出类型"),})
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String clazz = headIn.getString("Class_");
        String fileName = headIn.getString("FileName_");
        String fileType = headIn.getString("FileType_");

        return EntityOne.open(handle, ReportlistEntity.class, query -> {
            query.eq("Class_", clazz).eq("FileName_", fileName).eq("FileType_", fileType);
        }).isEmptyThrow(() -> new WorkingException("报表不存在"))//
                .update(st -> {
                    st.setPublic_(headIn.getBoolean("Public_"));
                    st.setRemark_(headIn.getString("Remark_"));
                    st.setPageName_(headIn.getString("PageName_"));
                }).dataSet().setOk();
    }

    @Description("查询使用当前报表的帐套列表")
    @DataValidate(value = "Code_", name = "报表代码")
    public DataSet detail(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        // Every usage row for the requested code, then enriched with short names the same way as
        // in `search`.
        DataSet dataSet = EntityMany.open(handle, ReportusedEntity.class, query -> {
            query.eq("RptCode_", code);
        }).dataSet();

        Set<String> collect = dataSet.records().stream().map(item -> item.getString("CorpNo_"))
                .collect(Collectors.toSet());
        if (collect != null && collect.size() > 0) {
            Map<String, String> userInfo = EntityMany.open(handle, OurInfoEntity.class, sql -> {
                sql.in("CorpNo_", collect);
            }).dataSet().toMap("CorpNo_", "ShortName_");
            dataSet.setReadonly(false);
            dataSet.first();
            while (dataSet.fetch()) {
                String corpNo = dataSet.getString("CorpNo_");
                // Falls back to the corp number when the corp has no short name record.
                dataSet.setValue("ShortName_", userInfo.getOrDefault(corpNo, corpNo));
            }
        }
        return dataSet.setOk();
    }

    /**
     * Utility entry point that generates service-call source code for this class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrReportListManage.class);
    }
}
