/*
 * Builds the admin pages for inspecting slow services: the main timeout search, daily slow-service
 * and JS-load summaries, per-service call logs with deletion, service usage counts, the IErrorPage
 * log, and a service carry-over that chains across sites. Each public method returns its own page,
 * and the pages link to one another by site names such as "FrmTimeoutManage.list". Notices pass
 * between pages through the "msg" key of the per-user MemoryBuffer named "FrmTimeoutManage": list,
 * delete and fixService write it, and execute, summary and list show it once and then clear it.
 * Data comes from AdminServices calls, which are local except for the CenterToken calls.
 */
package site.obvoro.admin.menus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.ServiceEntity;
import site.obvoro.common.MyConfig;
import site.obvoro.common.ProductObvoro;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.TimeoutServiceEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * 慢服务统计分析功能<br>
 * 服务使用频率<br>
 * 慢服务监控<br>
 * js页面性能监测<br>
 * 结转服务
 */
@LastModified(name = "王五", date = "2024-04-17")
@Component
@Scope("prototype")
@Webform(module = "admin", name = "超时服务查询", group = MenuGroupEnum.管理报表)
@Permission("service.run.view")
public class FrmTimeoutManage extends CustomForm {
    /**
     * Entry page: it reads the search conditions, calls SvrTimeoutManage.search, and renders the
     * rows as mobile blocks or as a PC grid whose count column links to the per-service list.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // 页面对象
        var jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("1、汇总和分析系统超时的服务");
        section1.addLine("2、记录执行时长超1秒的服务");

        var section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("服务使用频率统计").setSite("FrmTimeoutManage.serviceCount");
        section2.addUrl().setName("每日慢服务监控").setSite("FrmTimeoutManage.summary");
        section2.addUrl().setName("js超时加载监测").setSite("FrmTimeoutManage.monitoring");
        section2.addUrl().setName("导出任务监听器").setSite("FrmExportMonitor");
        section2.addUrl().setName("异步服务监听器").setSite("FrmQuartzMonitor");
        section2.addUrl().setName("结转系统服务").setSite("FrmTimeoutManage.fixService");
        section2.addUrl().setName("IErrorPage日志查询").setSite("FrmTimeoutManage.searchIErrorPage");

        // This buffer key is shared with list, delete and fixService, so the "msg" they store
        // before redirecting here is shown by this page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            // 搜索框
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            // On phones the entry-type field starts hidden and a phone template id is used; on
            // other clients the field can be shown on demand and the "_pc" template id is used
            // instead.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getDateRange("日期", "DateFrom_", "DateTo_")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true))
                    .fixed(search);
            // Both dates default to today and the type defaults to Svc before loadConfig and
            // readAll run, so values read from the request or buffer can replace these defaults.
            search.dataRow().setValue("DateFrom_", new FastDate());
            search.dataRow().setValue("DateTo_", new FastDate());
            search.addBlock(style.getNumber("入口类型", "Type_")
                            .toList(TimeoutServiceEntity.LogType.values()))
                    .display(display);
            search.dataRow().setValue("Type_", TimeoutServiceEntity.LogType.Svc.ordinal());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            //查询
            var dataOut = AdminServices.SvrTimeoutManage.search
                    .callLocal(this, search.dataRow())
                    .getDataOutElseThrow();

            // Phones get a VuiChunk with three blocks per row; other clients get a grid with one
            // column per output field.
            if (this.getClient().isPhone()) {
                // 声明手机版块
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                //2101
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString2("入口代码", "Name_")
                        .hideTitle(true));

                //3201
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("入口类型", "Type_")
                        .toList(TimeoutServiceEntity.LogType.values()));
                block2.slot1(chunkStyle.getString2("平均时间", "AvgTimer_"));

                // The link reads Name_ from whichever dataOut row is current when the lambda runs,
                // not from a record passed in.
                block2.slot2(chunkStyle.getString2("出现次数", "Times_").url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmTimeoutManage.list");
                    url.putParam("service", dataOut.getString("Name_"));
                    return url.getUrl();
                }));

                //2101
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("最大时间", "MaxTimer_"));
                block3.slot1(chunkStyle.getRowString2("最小时间", "MiniTimer_"));
            } else {
                // 声明pc端列表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "入口代码", "Name_", 8);
                new StringField(grid, "入口类型", "Type_", 4);
                new StringField(grid, "最大时间", "MaxTimer_", 4);
                new StringField(grid, "最小时间", "MiniTimer_", 4);
                new StringField(grid, "平均时间", "AvgTimer_", 4);
                // Each count cell links to list with that row's Name_ as the "service" parameter.
                new StringField(grid, "出现次数", "Times_", 4)
                        .createUrl((record, url) -> {
                            url.setSite("FrmTimeoutManage.list");
                            url.putParam("service", record.getString("Name_"));
                        });
            }

            // The message is shown once and then cleared in the buffer, so a refresh does not show
            // it again.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Daily slow-service page: it shows counts per timing band for the chosen entry type, with a
     * v≥3 total added on the client side.
     */
    public IPage summary() throws ServiceExecuteException {
        // 页面对象
        var jspPage = new UICustomPage(this);
        // 当前页面自动刷新
        jspPage.setRefresh(30);
        var header = jspPage.getHeader();
        header.setPageTitle("每日慢服务监控");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("1、统计最近7天的慢服务数量");
        section1.addLine("2、默认统计1、3、5、10秒");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage")) {
            var search = jspPage.createSearch(buff);
            search.setAction("FrmTimeoutManage.summary");
            var optionField = new OptionField(search, "入口类型", "Type_")
                    .copyValues(TimeoutServiceEntity.LogType.values());
            // Svc is set before readAll, so it is only the fallback when nothing else is read for
            // Type_.
            search.current().setValue(optionField.getField(), TimeoutServiceEntity.LogType.Svc.ordinal());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            //查询
            var dataOut = AdminServices.SvrTimeoutManage.summary
                    .callLocal(this, search.current())
                    .getDataOutElseThrow();
            // Total_ is the sum of the three bands at or above 3 seconds; for example Timer3_=2,
            // Timer6_=1, Timer9_=0 gives 3. A zero sum leaves Total_ unset, so the cell stays
            // empty.
            dataOut.first();
            while (dataOut.fetch()) {
                var sum = dataOut.getInt("Timer3_") + dataOut.getInt("Timer6_") + dataOut.getInt("Timer9_");
                if (sum > 0)
                    dataOut.setValue("Total_", sum);
            }
            // The cursor is moved back to the first row after the loop, then rows are sorted by
            // newest date for the grid.
            dataOut.first();
            dataOut.setSort(new String[]{"Date_ desc"});
            // 声明列表
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "统计日期", "Week_", 4);
            new StringField(grid, "1≤v<3", "Timer1_", 4);
            new StringField(grid, "3≤v<6", "Timer3_", 4);
            new StringField(grid, "6≤v<9", "Timer6_", 4);
            new StringField(grid, "v≥9", "Timer9_", 4);
            new StringField(grid, "v≥3 T ", "Total_", 4);

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Call log page for one service: it lists each recorded slow call in a date range and offers a
     * link to delete that service's records.
     */
    public IPage list() {
        // 页面对象
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("服务列表");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage")) {
            var service = jspPage.getValue(buff, "service");
            // Without a service code nothing can be queried, so the error is stored under "msg"
            // and the user is sent back to the entry page, which displays it.
            if (Utils.isEmpty(service)) {
                buff.setValue("msg", "服务代码不允许为空");
                return new RedirectPage(this, "FrmTimeoutManage");
            }

            var search = jspPage.createSearch(buff);
            search.setAction("FrmTimeoutManage.list");
            var dateFrom = new DateField(search, "起始日期", "DateFrom_");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateFrom.setRequired(true);
            // Both dates default to today unless readAll supplies others.
            search.current().setValue(dateFrom.getField(), new FastDate());

            var dateTo = new DateField(search, "截止日期", "DateTo_");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateTo.setRequired(true);
            search.current().setValue(dateTo.getField(), new FastDate());

            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine(service);
            var section2 = new UISheetUrl(toolbar);
            // The delete link carries the service code as a request parameter, because delete
            // reads it from the request rather than from the buffer.
            section2.addUrl().setName("删除记录").setSite("FrmTimeoutManage.delete")
                    .putParam("service", service);

            //查询
            var headIn = new DataRow();
            headIn.setValue("Name_", service);
            // The service code goes in as Name_, together with the dates and search text read from
            // the form.
            headIn.copyValues(search.current());
            var svr = AdminServices.SvrTimeoutManage.list.callLocal(this, headIn);
            // On failure the service message is shown and the page is returned without a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // 声明列表
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "地址", "IP_", 4).setAlign("center");
            new StringField(grid, "主机", "Hostname_", 3).setAlign("center");
            new DateTimeField(grid, "时间", "CreateTime_", 6);
            new StringField(grid, "帐套", "CorpNo_", 3).setAlign("center");
            new StringField(grid, "用户", "UserCode_", 4).setAlign("center");
            new StringField(grid, "耗时", "Timer_", 2).setAlign("center");
            new StringField(grid, "数据", "DataIn_", 18);

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the recorded entries for the service given in the request, then sends the user back
     * to the entry page with the result stored under "msg".
     */
    public IPage delete() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage")) {
            var service = this.getRequest().getParameter("service");
            if (Utils.isEmpty(service)) {
                buff.setValue("msg", "服务代码不允许为空");
                return new RedirectPage(this, "FrmTimeoutManage");
            }
            var svr = AdminServices.SvrTimeoutManage.delete.callLocal(this, DataRow.of(
                    "Name_", service
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("已删除 %s", service));
            }
        }

        // Both success and failure end in the same redirect; the stored message tells the user
        // which one happened.
        return new RedirectPage(this, "FrmTimeoutManage");
    }

    /**
     * JS load-time page: the same banded layout as summary, but with no search form, since
     * monitoring is called with no parameters.
     */
    public IPage monitoring() throws ServiceExecuteException {
        // 页面对象
        var jspPage = new UICustomPage(this);
        // 当前页面自动刷新
        jspPage.setRefresh(30);
        var header = jspPage.getHeader();
        header.setPageTitle("js页面性能监测");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("1、统计最近7天的js页面性能监测");
        section1.addLine("2、默认统计1、3、5、10秒");

        //查询
        var dataOut = AdminServices.SvrTimeoutManage.monitoring
                .callLocal(this)
                .getDataOutElseThrow();
        dataOut.first();
        // Same totalling as in summary: only a positive sum of the ≥3-second bands is written to
        // Total_.
        while (dataOut.fetch()) {
            var sum = dataOut.getInt("Timer3_") + dataOut.getInt("Timer6_") + dataOut.getInt("Timer9_");
            if (sum > 0)
                dataOut.setValue("Total_", sum);
        }
        dataOut.first();
        dataOut.setSort(new String[]{"Date_ desc"});
        // 声明列表
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new StringField(grid, "统计日期", "Week_", 4);
        new StringField(grid, "1≤v<3", "Timer1_", 4);
        new StringField(grid, "3≤v<6", "Timer3_", 4);
        new StringField(grid, "6≤v<9", "Timer6_", 4);
        new StringField(grid, "v≥9", "Timer9_", 4);
        new StringField(grid, "v≥3 T", "Total_", 4);

        return jspPage;
    }

    /**
     * Usage-count page: it shows how often each service was called in a date range, and each row
     * links to countDetail for per-function counts.
     */
    public IPage serviceCount() {
        var page = new UICustomPage(this);

        var header = page.getHeader();
        header.setPageTitle("服务使用频率统计");

        var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage.serviceCount");
        try {
            var search = page.createSearch(buff);
            new DateField(search, "起始日期", "date_from_");
            // By default the range runs from one month before today up to today.
            search.current().setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -1));

            new DateField(search, "截止日期", "date_to_");
            search.current().setValue("date_to_", new FastDate());

            new StringField(search, "服务", "service_");

            new ButtonField(search.getButtons(), "查询", "search", "search");

            search.readAll();
            // This is a remote call with a CenterToken; isFail passes the failure text to
            // page.setMessage, and the page is then returned without a grid.
            var svr = AdminServices.SvrTimeoutManage.serviceCount.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            var dataOut = svr.dataOut();
            var grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "服务", "service_", 6);
            var col2 = new StringField(grid, "调用次数", "sum_", 4);
            // The dates are read once after readAll, so every detail link uses the range that was
            // actually queried, not a per-row value.
            var dateFrom = search.current().getString("date_from_");
            var dateTo = search.current().getString("date_to_");
            AbstractField opera = new OperaField(grid).createUrl((record, url) -> url
                    .setSite("FrmTimeoutManage.countDetail")
                    .putParam("service_", record.getString("service_"))
                    .putParam("date_from_", dateFrom)
                    .putParam("date_to_", dateTo));

            // On phones the short titles are blanked and each record is laid out as two lines:
            // index, service and action first, then the count.
            if (this.isPhone()) {
                col1.setShortName("");
                opera.setShortName("");
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2);
            }

            // This reads "msg" from this page's own buffer key, which differs from the
            // "FrmTimeoutManage" key the other pages write to.
            var msg = buff.getString("msg");
            if (Utils.isNotEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * Per-function call counts for one service; its search values arrive as the parameters of the
     * serviceCount links.
     */
    public IPage countDetail() {
        var page = new UICustomPage(this);

        var header = page.getHeader();
        header.addLeftMenu("FrmTimeoutManage.serviceCount", "服务使用频率统计");
        header.setPageTitle("详情");

        var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage.countDetail");
        try {
            var search = page.createSearch(buff);
            search.setAction("FrmTimeoutManage.countDetail");
            // No defaults are set here, so the range and service come only from what readAll
            // finds.
            new DateField(search, "起始日期", "date_from_");

            new DateField(search, "截止日期", "date_to_");

            new StringField(search, "服务", "service_");

            new ButtonField(search.getButtons(), "查询", "search", "search");

            search.readAll();

            var svr = AdminServices.SvrTimeoutManage.serviceCountDetail.callRemote(new CenterToken(this), search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            var dataOut = svr.dataOut();
            var grid = page.createGrid(page.getContent(), dataOut);
            var it = new ItField(grid);
            // The service cell shows "service.function", for example "SvrA.search" when service_
            // is "SvrA" and function_ is "search".
            var col1 = new StringField(grid, "服务", "service_", 6).createText((record, html) -> html
                    .println(String.join(".", record.getString("service_"), record.getString("function_"))));

            var col2 = new StringField(grid, "调用次数", "sum_", 4);

            if (this.isPhone()) {
                col1.setShortName("");
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2);
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * 服务结转
     */
    public IPage fixService() {
        // Every IService bean in the application context becomes one row holding its simple class
        // name, its Description text (empty if absent) and its Permission code.
        var context = Application.getContext();
        var map = context.getBeansOfType(IService.class);

        var dataIn = new DataSet();
        for (var item : map.values()) {
            Class<? extends IService> clazz = item.getClass();
            var serviceName = clazz.getSimpleName();
            var service = new ServiceEntity();
            service.setService_(serviceName);

            var desc = Optional.ofNullable(clazz.getAnnotation(Description.class))
                    .map(Description::value).orElse("");
            service.setDesc_(desc);

            // A service with no Permission annotation is saved with the code "users".
            var proc = Optional.ofNullable(clazz.getAnnotation(Permission.class))
                    .map(Permission::value).orElse("users");
            service.setProc_code_(proc);

            dataIn.append().current().loadFromEntity(service);
        }

        // The whole set is saved in one remote call before any redirect to the next site is
        // chosen.
        var svr = AdminServices.SvrServiceBatchSave.execute.callRemote(new CenterToken(this), dataIn);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage")) {
            // On failure the message goes into the buffer and the chain stops at the entry page,
            // so no further sites are visited.
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this).setUrl("/000000-csp/FrmTimeoutManage");
            }
            buff.setValue("msg", "结转成功");
        }

        // The current site name is matched case-insensitively against the Original names to find
        // where this step sits in the chain.
        var curOriginal = ServerConfig.getAppOriginal();
        // Products other than ProductObvoro visit only four sites and skip ODM and OEM. The array
        // order is the order in which the sites are visited.
        var originals = MyConfig.product().getClass() != ProductObvoro.class ? new Original[]{
                Original.CSP, Original.OBM, Original.FPL, Original.CSM
        } : new Original[]{
                Original.CSP, Original.ODM, Original.OBM, Original.OEM, Original.FPL, Original.CSM
        };

        // 依次跳转到下一个站点继续结转，全部完成后返回主页
        var nextOriginalIndex = originals.length + 1;
        // If the current site is not in the array, nextOriginalIndex keeps its default of
        // length+1, so the chain ends at the next check.
        for (var i = 0; i < originals.length; i++) {
            if (originals[i].name().equalsIgnoreCase(curOriginal)) {
                nextOriginalIndex = i + 1;
                break;
            }
        }

        // Example with ProductObvoro: current "obm" is found at index 2, so the next index is 3
        // and the redirect goes to "/000000-oem/FrmTimeoutManage.fixService". Current "csm" gives
        // 6, which is not below 6, so the user returns to the entry page.
        if (nextOriginalIndex >= originals.length) {
            return new RedirectPage(this).setUrl("/000000-csp/FrmTimeoutManage");
        } else {
            return new RedirectPage(this)
                    .setUrl(String.format("/000000-%s/FrmTimeoutManage.fixService", originals[nextOriginalIndex].name().toLowerCase()));
        }
    }

    /**
     * IErrorPage 日志查询
     */
    public IPage searchIErrorPage() {
        // Lists the illegal URLs recorded by IErrorPage, with their hit counts and creation times,
        // for a date range and search text.
        var page = new UICustomPage(this);
        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询非法访问url");

        var header = page.getHeader();
        header.setPageTitle("IErrorPage日志查询");

        try {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTimeoutManage.searchIErrorPage")) {
                var search = page.createSearch(buff);
                search.setAction("FrmTimeoutManage.searchIErrorPage");

                new StringField(search, "查询条件", "search_text_");
                new DateField(search, "起始日期", "date_from_");
                // By default the range covers the last seven days up to today.
                search.current().setValue("date_from_", new FastDate().inc(Datetime.DateType.Day, -7));

                new DateField(search, "截止日期", "date_to_");
                search.current().setValue("date_to_", new FastDate());

                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();
                var dataOut = AdminServices.SvrTimeoutManage.searchUrlError
                        .callLocal(this, search.current())
                        .getDataOutElseThrow();

                var grid = page.createGrid(page.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "非法URL", "url_", 25);
                new StringField(grid, "访问次数", "num_", 4);
                new DateTimeField(grid, "生成时间", "create_time_", 7);
            }
            return page;
        } catch (Exception e) {
            // Any exception, including a failed searchUrlError call from getDataOutElseThrow, is
            // shown as the page message instead of being thrown.
            return page.setMessage(e.getMessage());
        }
    }

    /**
     * Dispatch by function id is handed unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
