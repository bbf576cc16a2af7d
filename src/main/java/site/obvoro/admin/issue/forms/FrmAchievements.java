/*
 * Renders a department efficiency kanban page that reloads itself in the browser every ten
 * seconds. A remote panel service supplies the date range in its head and one row per department.
 * One ordered map of column titles and icons, each paired with a function that formats a row,
 * drives both the header cells and the cells of every department row, so the two stay aligned. A
 * final link or footer button reopens the same form with a device parameter that switches between
 * kanban and PC display.
 */
package site.obvoro.admin.issue.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

@Webform(module = "Task", name = "部门效率统计看板", group = MenuGroupEnum.日常操作)
@Permission
@Component
@Scope("prototype")
public class FrmAchievements extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmAchievements.css");
        // The script reloads the page after 10000 ms and appends a span with the screen size and
        // the body's offset size to .content. The ${...} parts sit inside a JavaScript template
        // literal, so the browser fills them in, not Java.
        page.addScriptCode(html -> {
            html.println("    setTimeout(function(){window.location.reload();}, 10000);\n" +
                    "    $(\".content\").append(`<span class='kanbanSize'>" +
                    "${window.screen.width}" + "*" + "${window.screen.height} " +
                    "  ${document.body.offsetWidth}*${document.body.offsetHeight}</span>`);\n");
        });
        ServiceSign svr = AdminServices.SvrIssueDevelopEfficiencyPanel.execute.callRemote(new CenterToken(this));
        // On failure the page shows only the service message, with no header or table.
        if (svr.isFail()) {
            return page.setMessage(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        UIDiv header = new UIDiv(page.getContent()).setCssClass("header");
        new UIImage(header).setSrc(ImageConfig.Kanban_Header());
        UIDiv headerBox = new UIDiv(header);
        new UISpan(headerBox).setText("部门效率统计");
        // 统计范围
        UIDiv headerRight = new UIDiv(headerBox);
        new UISpan(headerRight)
                .setText(String.format("%s —— %s",
                        dataOut.head().getString("start_date_"),
                        dataOut.head().getString("end_date_")));
        UIDiv stockList = new UIDiv(page.getContent()).setCssClass("stockList");
        // 表头标题
        Map<AchievementsTitleRecord, Function<DataRow, String>> map = new LinkedHashMap<>();
        map.put(new AchievementsTitleRecord("部门人数", ImageConfig.Kanban_peopleNum()),
                row -> String.format("<span>%s</span>", row.getString("dept_num_")));
        map.put(new AchievementsTitleRecord("任务总数", ImageConfig.Kanban_online()),
                row -> String.format("<span>%s</span>", row.getString("week_sum_")));
        map.put(new AchievementsTitleRecord("已上线数", ImageConfig.Kanban_finished()),
                row -> String.format("<span>%s</span>", row.getString("finish_sum_")));
        // Kanban_online is also the icon for 任务总数. The keys stay distinct because the record's
        // value equality also compares titles.
        map.put(new AchievementsTitleRecord("未上线数", ImageConfig.Kanban_online()),
                row -> String.format("<span>%s</span>", row.getString("unfinished_sum_")));
        map.put(new AchievementsTitleRecord("任务最多", ImageConfig.Kanban_maxTask()),
                row -> String.format("%s<br>(%s)", row.getString("week_max_name_"), row.getString("week_max_")));
        map.put(new AchievementsTitleRecord("任务最少", ImageConfig.Kanban_minTask()),
                row -> String.format("%s<br>(%s)", row.getString("week_min_name_"), row.getString("week_min_")));
        map.put(new AchievementsTitleRecord("完成最少", ImageConfig.Kanban_minTask()),
                row -> String.format("%s<br>(%s)", row.getString("finish_min_name_"), row.getString("finish_min_")));
        map.put(new AchievementsTitleRecord("逾期任务", ImageConfig.Kanban_overTime()),
                row -> String.format("<span>%s</span>", row.getString("time_out_sum_")));
        // 显示表头
        UIDiv tableHeader = new UIDiv(stockList).setCssClass("tableHeader tableItem");
        // This first header cell holds two labels and sits above the first cell of each data row.
        // That cell is the light image, and the department link follows it.
        UIDiv headerTh = new UIDiv(tableHeader).setCssClass("headerTh");
        new UISpan(headerTh).setText("任务进度");
        new UISpan(headerTh).setText("研发中心");
        for (AchievementsTitleRecord titleRecord : map.keySet()) {
            String title = titleRecord.title();
            String icon = titleRecord.icon();
            UIDiv headerItem = new UIDiv(tableHeader);
            new UIImage(headerItem).setSrc(icon);
            new UISpan(headerItem).setText(title);
        }
        // Rewinds the cursor so the fetch loop visits every department row from the start.
        dataOut.first();
        while (dataOut.fetch()) {
            UrlRecord record = new UrlRecord();
            record.setSite("FrmIssueApply");
            // Each department name links to FrmIssueApply with that department's code and name as
            // filter parameters.
            record.putParam("DeptCode__name", dataOut.getString("dept_name_"))
                    .putParam("DeptCode_", dataOut.getString("dept_code_"));
            UIDiv tableItem = new UIDiv(stockList).setCssClass("tableItem");
            new UIImage(tableItem).setSrc(ImageConfig.Kanban_light());
            UIDiv deptBox = new UIDiv(tableItem).setCssClass("deptBox");
            UIUrl url = new UIUrl(deptBox).setHref(record.getUrl());
            new UIImage(url).setSrc(ImageConfig.Kanban_department());
            new UISpan(url).setText(dataOut.getString("dept_name_"));
            // dataOut.current() is the row just fetched. Each map function turns it into one cell,
            // in the same order as the header.
            map.keySet().forEach(key -> new UIDiv(tableItem).setText(map.get(key).apply(dataOut.current())));
        }
        // The parameter names the other mode: a kanban client gets "pc" and any other client gets
        // "kanban", so the link always toggles the display.
        UrlRecord deviceUrl = new UrlRecord().setSite(this.getClass().getSimpleName())
                .putParam("device", getClient().isKanban() ? "pc" : "kanban");
        // In kanban mode the toggle is a pair of PC icons, normal and hover, in the header's right
        // box. Otherwise it is a footer button.
        if (getClient().isKanban()) {
            UIUrl imageBox = new UIUrl(headerRight);
            imageBox.setHref(deviceUrl.getUrl());
            new UIImage(imageBox).setSrc(ImageConfig.Kanban_Icon_Pc());
            new UIImage(imageBox).setSrc(ImageConfig.Kanban_Icon_Pc_Hover());
        } else {
            page.getFooter().addButton("切换到看板模式", deviceUrl.getUrl());
        }
        return page;
    }

    /**
     * Map key holding a column's title text and icon source. Record equality covers both fields,
     * so two columns with the same title and icon would collapse into one.
     */
    private record AchievementsTitleRecord(String title, String icon) {
    }

    /**
     * Routes other function codes to the default dispatch of CustomForm.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
