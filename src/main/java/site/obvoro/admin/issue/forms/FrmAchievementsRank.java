/*
 * Ranks staff by task counts for the week around a chosen date, with an optional department
 * filter. Level-8 enabled departments from a local download become filter tabs on a form, whose
 * values persist in a per-user memory buffer. The date and department code go to a remote ranking
 * service. Each returned row then gets a completion-rate column before it is shown as a block list
 * on phones or a configurable grid elsewhere. The buffer is closed in a finally block whether the
 * page returns early or not.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.IssueApplyTotalEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Permission("users")
@Webform(module = "Task", name = "工作效率排行榜", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
public class FrmAchievementsRank extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("统计工作人员在查询日期的一周内任务数量");
        sheetHelp.addLine("统计数量按照任务的预计完成时间进行统计");
        sheetHelp.addLine("默认按照任务完成数排序");
        // Only enabled departments at DeptLevel_ 8 are offered as filter tabs.
        DataSet deptSet = PdmServices.TAppDept.Download
                .callLocal(this, DataRow.of("DeptLevel_", "8", "Disable_", false))
                .dataOut();
        // Keyed by buffer type, user code and form class name, so each user's filter choices for
        // this form persist separately.
        MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName());
        try {
            DataRow dataRow = new DataRow();
            // The query date defaults to today until the request or buffer supplies another.
            dataRow.setValue("date_", new FastDate());
            var form = new VuiForm(page.getContent());
            form.strict(false);
            form.buffer(buffer);
            form.dataRow(dataRow);
            form.templateId("FrmAchievementsRank.execute_form");
            SsrFormStyleDefault formStyleDefault = form.defaultStyle();
            // Tabs appear only when there is at least one department. The leading empty key
            // labelled 全部 means no department filter.
            if (!deptSet.eof()) {
                Map<String, String> deptMap = new LinkedHashMap<>();
                deptMap.put("", "全部");
                while (deptSet.fetch()) {
                    deptMap.put(deptSet.getString("Code_"), deptSet.getString("Name_"));
                }
                var button = form.addBlock(new SsrFormStyleExtends().getTabs("dept_code_"));
                button.toMap(deptMap);
            }
            form.addBlock(formStyleDefault.getDate("查询日期", "date_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // Reads dept_code_ from the buffer and stores an empty string when that value is
            // empty, so the service always receives the field.
            form.dataRow().setValue("dept_code_", Utils.isEmpty(page.getValue(buffer, "dept_code_")) ? "" : page.getValue(buffer, "dept_code_"));
            ServiceSign svr = AdminServices.SvrIssueDevelopEfficiencyRank.execute.callRemote(new CenterToken(this), dataRow);
            // isFail passes the failure message to the page, which is returned without results.
            if (svr.isFail(page::setMessage))
                return page;
            DataSet dataOut = svr.dataOut();
            // Adds finish_rate_ as text to each row, computed as finish_sum_ / week_sum_ * 100 and
            // ending in "%". With 3 finished out of 4, that is 75 before rounding. A zero
            // week_sum_ leaves the rate at 0 and avoids dividing by zero.
            while (dataOut.fetch()) {
                double finishRate = 0;
                if (dataOut.getDouble("week_sum_") != 0)
                    finishRate = dataOut.getDouble("finish_sum_") / dataOut.getDouble("week_sum_") * 100;
                dataOut.setValue("finish_rate_", Utils.roundTo(finishRate, -2) + "%");
            }
            // The rate loop left the cursor at the end, so it is rewound before the chunk or grid
            // reads the rows.
            dataOut.first();

            // Supplies the configured display name for the 已上线 status, so the finished-count and
            // rate labels follow a custom name when one is set.
            var applyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            // Phones get a block layout with three rows per record: an index line with department
            // and name, three completion figures, then two warning counts. Other clients get a
            // grid.
            if (isPhone()) {
                VuiChunk gs = new VuiChunk(page.getContent());
                gs.dataSet(dataOut);
                SsrBlockStyleDefault style = gs.defaultStyle();
                VuiBlock310101 it = new VuiBlock310101(gs);
                it.slot0(style.getIt());
                it.slot1(style.getRowString2("部门", "dept_name_"));
                it.slot2(style.getRowString2("姓名", "name_"));
                VuiBlock3201 onlineDetail = new VuiBlock3201(gs);
                onlineDetail.slot0(style.getString2("任务总数", "week_sum_"));
                onlineDetail.slot1(style.getString2(String.format("%s数", applyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_sum_"));
                onlineDetail.slot2(style.getString2(String.format("%s率", applyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_rate_"));
                VuiBlock2201 warning = new VuiBlock2201(gs);
                warning.slot0(style.getString2("未上线数", "unfinished_sum_"));
                warning.slot1(style.getString2("逾期任务", "time_out_sum_"));
            } else {
                var grid = new VuiGrid(page.getContent());
                grid.dataSet(dataOut);
                grid.templateId("FrmAchievementsRank.execute_grid");
                SsrGridStyleDefault style = grid.defaultStyle();
                grid.addBlock(style.getIt());
                grid.addBlock(style.getString("部门", "dept_name_", 4));
                grid.addBlock(style.getString("姓名", "name_", 4));
                // The _target option is set to _blank on the count columns, while the name and
                // rate columns do not get it.
                grid.addBlock(style.getString("任务总数", "week_sum_", 4)).option("_target", "_blank");
                grid.addBlock(style.getString(String.format("%s数", applyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_sum_", 4)).option("_target", "_blank");
                grid.addBlock(style.getString(String.format("%s率", applyStatusMap.get(Integer.toString(IssueApplyTotalEntity.ApplyStatusEnum.已上线.ordinal()))), "finish_rate_", 4));
                grid.addBlock(style.getString("未上线数", "unfinished_sum_", 4)).option("_target", "_blank");
                grid.addBlock(style.getString("逾期任务", "time_out_sum_", 4));
                // Loads any saved layout for the grid's template id. The toolbar link opens the
                // configuration dialog for that same id.
                grid.loadConfig(this);
                UISheetUrl sheetUrl = new UISheetUrl(toolBar);
                sheetUrl.addUrl(UrlRecord.create(String.format("javascript:showSsrConfigDialog('%s');", grid.templateId()), "表格配置"));
            }
        } finally {
            // Runs on both the early return and the normal path, so the buffer is always closed.
            buffer.close();
        }
        return page;
    }

    /**
     * Routes other function codes to the default dispatch of CustomForm.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
