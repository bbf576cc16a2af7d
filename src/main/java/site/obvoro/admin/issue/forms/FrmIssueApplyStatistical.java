/*
 * Builds a work-order statistics report and a per-status list of work orders behind it. execute
 * fetches summary counts from the remote statistics service and shows them in a grid. The first
 * six count columns link to detail with a status code from 0 to 5. detail turns that code into a
 * title, queries orders created in the last three months, filters by status unless the code is 0,
 * and lists each order with a link to open it. Both pages open the same per-user memory buffer
 * under this form's name, and each shows any pending "msg" there once and then clears it.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.phone.UIPhoneView;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Task", name = "工单统计报表", group = MenuGroupEnum.管理报表)
@Description("工单统计报表，可查看工单统计信息及各项数据明细")
@Component
@Permission("issue.report.manage")
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-23")
public class FrmIssueApplyStatistical extends CustomForm {

    /**
     * Shows the summary counts. If the remote call fails, the service's text goes to the page's
     * message area and the page is returned without a grid.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar();

        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("统计工单数据");
        }

        // The buffer is keyed by the user code and this form's name, and detail opens the same
        // key. A "msg" left by either page is shown by whichever of the two renders next.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApplyStatistical")) {
            ServiceSign svr = AdminServices.SvrIssueApply.searchApplyStatistical.callRemote(new CenterToken(this));
            if (svr.isFail(message -> jspPage.setMessage(message))) {
                return jspPage;
            }
            // The grid columns below read their values from the fields of this dataset, such as
            // total, status1 to status5, isstotal, finish, unfinish and delaydays.
            DataSet dataSet = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            // Each of the first six columns links to detail with a fixed status code: 0 for the
            // total and 1 to 5 for the single states, matching the switch in detail. The record
            // argument is not used, so every row of a column links to the same list.
            AbstractField col1 = new DoubleField(grid, "工单总数量", "total", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "0");
            });
            AbstractField col2 = new DoubleField(grid, "待审核数量", "status1", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "1");
            });
            AbstractField col3 = new DoubleField(grid, "已审核数量", "status2", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "2");
            });
            AbstractField col4 = new DoubleField(grid, "待复核数量", "status3", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "3");
            });
            AbstractField col5 = new DoubleField(grid, "已复核数量", "status4", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "4");
            });
            AbstractField col6 = new DoubleField(grid, "已结案数量", "status5", 3).createUrl((record, url) -> {
                url.setSite("FrmIssueApplyStatistical.detail").putParam("status", "5");
            });
            // The task counts and the average waiting days are plain numbers with no link.
            DoubleField col7 = new DoubleField(grid, "任务总数量", "isstotal", 3);
            DoubleField col8 = new DoubleField(grid, "已完成数量", "finish", 3);
            DoubleField col9 = new DoubleField(grid, "未完成数量", "unfinish", 3);
            DoubleField col10 = new DoubleField(grid, "未完成任务平均等待天数", "delaydays", 3);
            // On phones the ten columns are set in pairs on five table lines, for example total
            // beside pending review, so the counts fit a narrow screen.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 如果有自定义信息，则显示在页面上
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a reload does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the work orders for one status code and titles the page after it. A tab bar of links
     * lets the user switch among all six lists.
     */
    public IPage detail() throws ServiceExecuteException {
        var page = new UICustomPage(this);
        page.addCssFile("css/FrmIssuePhone.css");
        UIHeader header = page.getHeader();// 网页标题
        UIToolbar toolbar = page.getToolBar();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmIssueApplyStatistical")) {
            String value = page.getValue(buff, "status");
            // Only "0" to "5" map to a title. Any other value throws IllegalArgumentException
            // before any query runs.
            String str = switch (value) {
                case "0" -> "总工单数";
                case "1" -> "待审核工单";
                case "2" -> "已审核工单";
                case "3" -> "待复核工单";
                case "4" -> "已复核工单";
                case "5" -> "已结案工单";
                default -> throw new IllegalArgumentException("Unexpected value: " + value);
            };
            header.setPageTitle(str);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(str);
            }
            {
                // The links use the same six codes as the summary columns, so each list can be
                // reached from here as well as from the summary.
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "0").setName("总工单数");
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "1").setName("待审核工单");
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "2").setName("已审核工单");
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "3").setName("待复核工单");
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "4").setName("已复核工单");
                section.addUrl().setSite("FrmIssueApplyStatistical.detail").putParam("status", "5").setName("已结案工单");
            }
            FastDate now = new FastDate();
            // The query always covers create_date_ from three months before today up to today. For
            // example, an order created four months ago never appears in any of these lists.
            DataRow headIn = DataRow.of("date_field_", "create_date_", "date_from_",
                    now.inc(Datetime.DateType.Month, -3), "date_to_", now);
            // "0" means all work orders, so no status_ filter is sent. "1" to "5" are passed on
            // unchanged as the status_ filter, with check so that it filters the check state the counts use.
            if (!"0".equals(value)) {
                headIn.setValue("status_", value).setValue("check", value);
            }
            // getDataOutElseThrow raises on a service failure. execute instead shows the failure
            // as a page message.
            DataSet dataSet = AdminServices.SvrIssueApply.search.callRemote(new CenterToken(this), headIn)
                    .getDataOutElseThrow();
            UIDataStyle dataStyle = new UIDataStyle().setDataSet(dataSet);
            dataStyle.addFieldIt();
            dataStyle.addField("apply_no_").setName("工单号").setWidth(4).setAlignCenter()
                    .onGetText(data -> {
                        // The order number becomes a link that opens FrmIssueApply.modify in a new
                        // window, with applyNo set to the row's apply_no_.
                        UrlRecord url = UrlRecord.builder("FrmIssueApply.modify")
                                .put("applyNo", data.source().getString("apply_no_")).build().setTarget("_blank");
                        return UIUrl.html(url, data.source().getString("apply_no_"));
                    });
            dataStyle.addField("apply_date_").setName("申请日期").setWidth(4).setAlignCenter();
            dataStyle.addField("project_").setName("项目").setWidth(3).setAlignCenter();
            dataStyle.addField("title_").setName("标题").setWidth(27);
            // The status-name map is loaded once per request and used for every row. A code that
            // is not in the map gives null as the cell text.
            Map<String, String> issueApplyStatusMap = DefaultIssueApplyStatus.getDefaultIssueApplyStatusMap(this);
            dataStyle.addField("status_").setName("工单状态").setWidth(4).setAlignCenter()
                    .onGetText(data -> issueApplyStatusMap.get(data.source().getString("status_")));
            dataStyle.addField("percent").setName("进度").setWidth(4).setAlignCenter().onGetText(data -> {
                // Progress shows only when the status is above 3 and not 6. For example, statuses
                // 4 and 5 show percent, while 1 to 3 and 6 show an empty cell.
                if (data.source().getInt("status_") > 3 && data.source().getInt("status_") != 6) {
                    return data.source().getString("percent");
                } else {
                    return "";
                }
            });
            dataStyle.addField("RequirementsNum_").setName("需求子项数量").setWidth(4).setAlignCenter();
            dataStyle.addField("SchemeNum_").setName("方案子项数量").setWidth(4).setAlignCenter();
            dataStyle.addField("remark_").setName("备注").setWidth(8).setAlignCenter();
            var uiForm = new UIForm(page.getContent());
            // The grid view is always added to the page. Phones get the phone view below as well.
            new UIGridView(uiForm).setDataStyle(dataStyle);
            if (getClient().isPhone()) {
                // The phone layout takes six lines: the row number, then pairs of fields, with the
                // remark on a line of its own.
                var line = new UIPhoneView(page.getContent()).setDataStyle(dataStyle);
                line.addLine().addIt();
                line.addLine().addCell("apply_no_", "apply_date_");
                line.addLine().addCell("project_", "title_");
                line.addLine().addCell("status_", "percent");
                line.addLine().addCell("RequirementsNum_", "SchemeNum_");
                line.addLine().addCell("remark_");
            }
            // 如果有自定义信息，则显示在页面上
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands every function id to the base class's callDefault and adds no routing of its own.
        return super.callDefault(funcId);
    }

}
