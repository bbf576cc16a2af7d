/*
 * Reports per-company login counts over a date range, with one column per day, and lets a day's
 * count be opened as a list of individual logins. execute defaults the range to the last seven
 * days, calls the remote GetLoginCount service, and lays out up to 31 day fields named D1, D2, and
 * so on. Each day cell links to loginDetail with the company code and a day offset. loginDetail
 * adds that offset to the start date kept in the shared per-user buffer and queries one day of
 * logins. export hands the day count and start date to a queued Excel export.
 */
package site.obvoro.admin.monitor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "用户登录统计", group = MenuGroupEnum.管理报表)
@Permission("service.run.view")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-18")
public class TSchLoginCount extends CustomForm {

    /**
     * Builds the help toolbar and search form, queries the counts, renders them, adds an export
     * link, and shows any buffered message. A failed remote call returns early with only the
     * error.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用户登录统计");

        // The buffer is keyed by the user code plus the class's simple name. loginDetail opens
        // this same key as buff2 to read dateFrom.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchLoginCount.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Phones keep the staff and company filters hidden by default and use the mobile
            // template. Other clients get the "_pc" template with selectable display.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 登录日期
            search.addBlock(style.getDateRange("日期", "dateFrom", "dateTo")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            // The default range runs from seven days ago to today. When the buffer holds no range
            // yet, both ends are also written into it because loginDetail takes its base date from there.
            String initFrom = new Datetime().inc(Datetime.DateType.Day, -7).getDate();
            if (Utils.isEmpty(buff.getString("dateFrom"))) {
                buff.setValue("dateFrom", initFrom);
                buff.setValue("dateTo", new Datetime().getDate());
            }
            // The buffered range seeds the search row. readAll below can still replace it with
            // submitted values.
            search.dataRow().setValue("dateFrom", buff.getString("dateFrom"));
            search.dataRow().setValue("dateTo", buff.getString("dateTo"));
            // 客服人员
            search.addBlock(style.getString("客服人员", "cusService")).display(display);
            // 企业编号
            search.addBlock(style.getString("企业编号", "corpNo")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 读取查询条件
            Datetime dateFrom = search.dataRow().getDatetime("dateFrom");
            // These are read after readAll, so they reflect the submitted filters when a search
            // was posted.
            Datetime dateTo = search.dataRow().getDatetime("dateTo");
            String cusService = search.dataRow().getString("cusService");
            String corpNo = search.dataRow().getString("corpNo");

            // The staff and company filters are added only when non-empty, so an empty field means
            // no filter key is sent rather than an empty-string filter.
            DataRow dataIn = new DataRow();
            dataIn.setValue("BeginDate_", dateFrom);
            dataIn.setValue("EndDate_", dateTo);
            dataIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            if (!"".equals(cusService)) {
                dataIn.setValue("CusService_", cusService);
            }
            if (!"".equals(corpNo)) {
                dataIn.setValue("VineCorp_", corpNo);
            }
            ServiceSign svr = AdminServices.TAppUserLog.GetLoginCount
                    .callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            // The day difference sets how many day columns appear, which is compareDay + 1. For
            // example, a range 10 days apart gives columns D1 to D11. A range 45 days apart is
            // clamped to 30, giving D1 to D31.
            int compareDay = dateTo.subtract(Datetime.DateType.Day, dateFrom); //计算选中日期差
            if (compareDay >= 31) {
                compareDay = 30;
            }
            // An empty result still renders the empty list and export link, with this notice
            // shown.
            if (ds.size() == 0) {
                jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            }
            if (this.getClient().isPhone()) {
                // <vui-chunk dataSet="${ }"/>
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // <vui-block-2101 slot0="" slot1=""/>
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("企业编号", "CorpCode_").hideTitle(true));

                // <vui-block-1101 slot0=""/>
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("企业名称", "CorpName_"));

                // <vui-block-2101 slot0="" slot1=""/>
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("企业负责人", "Contact_"));
                block3.slot1(chunkStyle.getRowString2("客服人员", "CusService_"));

                // <vui-block-3101 slot0="" slot1="" slot2=""/>
                VuiBlock3101 blockOther = new VuiBlock3101(chunk);
                // Each iteration i maps to field "D" + i. Its title is the day-of-month of
                // dateFrom plus i - 1, and offset i - 1 becomes the "day" link parameter.
                for (int i = 1; i <= (compareDay + 1); i++) {
                    final int day = dateFrom.inc(Datetime.DateType.Day, i - 1).get(Datetime.DateType.Day);
                    final int offset = i - 1; // 距起始日的天数，跨月时亦正确
                    // Days fill a three-slot block in order. With i % 3, a value of 1 goes to
                    // slot0, 2 goes to slot1, and 0 goes to slot2. So days 1 to 3 share the first
                    // block and day 4 starts the next.
                    switch (i % 3) {
                        case 0:
                            blockOther.slot2(chunkStyle.getRowString2(Utils.intToStr(day), "D" + i
                            ).url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite(TSchLoginCount.class.getSimpleName() + ".loginDetail");
                                url.putParam("corpNo", ds.getString("CorpCode_"));
                                url.putParam("day", "" + offset);
                                return url.getUrl();
                            })
                            );
                            // After the third slot is filled, a fresh block is started for the
                            // following days.
                            blockOther = new VuiBlock3101(chunk);
                            break;
                        case 1:
                            blockOther.slot0(chunkStyle.getRowString2(Utils.intToStr(day), "D" + i
                            ).url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite(TSchLoginCount.class.getSimpleName() + ".loginDetail");
                                url.putParam("corpNo", ds.getString("CorpCode_"));
                                url.putParam("day", "" + offset);
                                return url.getUrl();
                            })
                            );
                            break;
                        case 2:
                            blockOther.slot1(chunkStyle.getRowString2(Utils.intToStr(day), "D" + i
                            ).url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite(TSchLoginCount.class.getSimpleName() + ".loginDetail");
                                url.putParam("corpNo", ds.getString("CorpCode_"));
                                url.putParam("day", "" + offset);
                                return url.getUrl();
                            })
                            );
                            break;
                    }
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
                new StringField(grid, "企业编号", "CorpCode_", 4);
                new StringField(grid, "企业名称", "CorpName_", 4);
                new StringField(grid, "企业负责人", "Contact_", 4);
                new StringField(grid, "客服人员", "CusService_", 4);

                // In the grid, each day is a narrow column, and its header is the day-of-month
                // number.
                for (int i = 1; i <= (compareDay + 1); i++) {
                    final int day = dateFrom.inc(Datetime.DateType.Day, i - 1).get(Datetime.DateType.Day);
                    final int offset = i - 1; // 距起始日的天数，跨月时亦正确
                    StringField fd = new StringField(grid, Utils.intToStr(day), "D" + i, 2);
                    fd.createUrl((record, url) -> {
                        // 判断当前字段，是否有数据
                        if (!record.hasValue(fd.getField())) {
                            return;
                        }

                        url.setSite(TSchLoginCount.class.getSimpleName() + ".loginDetail");
                        url.putParam("corpNo", record.getString("CorpCode_"));
                        url.putParam("day", "" + offset);
                    });
                }
            }
            // The export link carries the service id and export key of this query, along with
            // compareDay and the start date that export() reads back.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出登录汇总到XLS");
            url.setSite(TSchLoginCount.class.getSimpleName() + ".export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            url.putParam("compareDay", Utils.intToStr(compareDay));
            url.putParam("dateFrom", dateFrom.getDate());

            // The buffered message is shown once, then blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export, passing compareDay and dateFrom as head inputs. A missing or
     * non-numeric compareDay becomes 0.
     */
    public IPage export() throws WorkingException {
        int compareDay = Utils.strToIntDef(getRequest().getParameter("compareDay"), 0);
        String dateFrom = getRequest().getParameter("dateFrom");
        return new ExportExcelQueue(this)
                .headIn("compareDay", compareDay)
                .headIn("dateFrom", dateFrom)
                .export("TSchLoginCount", TSchLoginCount.class.getSimpleName() + ".export");
    }

    /**
     * Lists the individual logins of one company on one day. corpNo and the day offset are read
     * through buff1, while the range start comes from the main page's buffer.
     */
    public IPage loginDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计明细");

        // buff1 holds this detail page's own values. buff2 shares the main page's key so that
        // dateFrom matches the range used to build the links.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchLoginCount.class.getSimpleName() + ".detail");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TSchLoginCount.class.getSimpleName())) {

            String corpNo = jspPage.getValue(buff1, "corpNo");
            // day is the offset from the range start, not a day-of-month. For example, the fourth
            // column has offset 3.
            int day = Integer.parseInt(jspPage.getValue(buff1, "day"));
            String dateFrom = jspPage.getValue(buff2, "dateFrom");
            if (Utils.isEmpty(dateFrom)) {
                jspPage.setMessage("起始日期不允许为空");
                return jspPage;
            }
            // The queried window is one day long. For a range starting on the 28th with offset 3,
            // CurDate_From is 3 days later and CurDate_To is one day after that, so the month
            // rollover is handled by Datetime.
            String curDateFrom = new Datetime(dateFrom).inc(Datetime.DateType.Day, day).getDate();
            String curDateTo = new Datetime(curDateFrom).inc(Datetime.DateType.Day, 1).getDate();

            DataRow headIn = new DataRow();
            headIn.setValue("CurDate_From", curDateFrom);
            headIn.setValue("CurDate_To", curDateTo);
            headIn.setValue("CorpCode_", corpNo);
            // A failed search shows only its error message, with no grid.
            ServiceSign svr = AdminServices.TAppCurrentUser.Search.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(grid);
            new StringField(grid, "用户姓名", "Name_", 4);
            new StringField(grid, "用户帐号", "Code_", 4);
            new DateTimeField(grid, "登录时间", "LoginTime_").setAlign("center");
            new DateTimeField(grid, "退出时间", "LogoutTime_").setAlign("center");
        }
        return jspPage;
    }

    /**
     * Dispatches the named function through the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
