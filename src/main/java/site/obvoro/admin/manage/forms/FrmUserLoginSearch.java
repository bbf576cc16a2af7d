/*
 * Builds two admin report pages over user login records: a per-user summary and a per-user detail
 * list. `execute` fills a search form whose values are kept in a per-user memory buffer. It sends
 * the form's row to one remote service and renders the result as stacked blocks on phones or as a
 * grid elsewhere. Each result row links to `detail` with the user, device and any date bounds set
 * in the search. `detail` checks the user and device, calls a second remote service and renders
 * its rows as a grid. Both methods show a pending "msg" value from their own buffer once and then
 * clear it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * These annotations register the page under the "it" module, place it as a submenu of
 * TFrmSCMAccount, and require the "other.system.logs" permission; prototype scope makes Spring
 * create a new instance for each lookup.
 */
@Webform(module = "it", name = "用户登录汇总", group = MenuGroupEnum.管理报表)
@Submenu(order = 10, parent = "TFrmSCMAccount", subname = "登录汇总")
@Permission("other.system.logs")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-02")
public class FrmUserLoginSearch extends CustomForm {

    /**
     * Builds the summary page in order: help toolbar, search form with defaults, request values
     * read over them, the remote call, then either phone blocks or a desktop grid, and finally any
     * pending message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用户登录汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明与相关链接
        {
            // 填写设备类型说明
            UISheetHelp section = new UISheetHelp(toolbar);
            // These device codes match the keys of the device filter map built below, so adding a
            // device means updating both places.
            section.addLine("设备类型说明：");
            section.addLine("pc-电脑浏览器");
            section.addLine("phone-手机浏览器");
            section.addLine("iphone-苹果");
            section.addLine("android-安卓");
            section.addLine("kanban-看板");
            section.addLine("weixin-微信");
            section.addLine("pad-平板");
            section.addLine("ee-客户端专用浏览器");

            // 跳转其它功能
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Adds a toolbar link that opens the TSchLoginCount page in a new browser window.
            section2.addUrl().setName("用户登录统计").setSite("TSchLoginCount").setTarget("_blank");
        }
        // The buffer is keyed by the current user code and this class's simple name, so each user
        // has separate stored search values; try-with-resources closes it on every exit, including
        // the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserLoginSearch.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Ties the form to the buffer opened above, and posts it back to this same form by its
            // simple class name.
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // 模糊搜索文字
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));
            // Phones get the hidden-by-default display and the plain template; any other client
            // switches both to the selectable display and the "_pc" template, and every filter
            // block below uses this display value.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // 用户查询条件
            search.addBlock(searchStyle.getCodeName("用户", "Account_", DialogConfig.showUserDialog())
                    .placeholder("请点击获取用户")).display(display);
            // 设备类型
            Map<String, String> deviceMap = new LinkedHashMap<>();
            // The empty key comes first as the "all types" option; LinkedHashMap keeps insertion
            // order, so the drop-down lists entries exactly in this order.
            deviceMap.put("", "全部类型");
            deviceMap.put("pc", "pc-电脑浏览器");
            deviceMap.put("phone", "phone-手机浏览器");
            deviceMap.put("iphone", "iphone-苹果");
            deviceMap.put("android", "android-安卓");
            deviceMap.put("kanban", "kanban-看板");
            deviceMap.put("weixin", "weixin-微信");
            deviceMap.put("pad", "pad-平板");
            deviceMap.put("ee", "ee-客户端专用浏览器");
            search.addBlock(searchStyle.getString("设备类型", "Device_").toMap(deviceMap)).display(display);
            // 登录时间
            search.addBlock(searchStyle.getDateRange("登录时间", "loginDateFrom_", "loginDateTo_")).display(display);
            // The default login range spans seven calendar days inclusive: if today is the 10th,
            // the range is the 4th to the 10th.
            search.dataRow().setValue("loginDateFrom_", new FastDate().inc(Datetime.DateType.Day, -6));
            search.dataRow().setValue("loginDateTo_", new FastDate());
            // 退出时间
            search.addBlock(searchStyle.getDateRange("退出时间", "logoutDateFrom_", "logoutDateTo_")).display(display);
            // The logout range gets the same seven-day default; both defaults are set before
            // config and request values are read, so those later reads can replace them.
            search.dataRow().setValue("logoutDateFrom_", new FastDate().inc(Datetime.DateType.Day, -6));
            search.dataRow().setValue("logoutDateTo_", new FastDate());
            // 载入配置，并读取请求参数
            search.loadConfig(this);
            // After this read, the whole search row becomes the input of the remote summary call.
            search.readAll(getRequest(), "submit", "search");

            // 内容列表
            ServiceSign svr = AdminServices.TAppCurrentUser.userLoginSearchv2.callRemote(new CenterToken(this), search.dataRow());
            // On failure the service message is shown and the page returns with no result list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 手机端
            if (getClient().isPhone()) {
                // The phone branch renders each returned record as a card of stacked blocks
                // instead of a table.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("用户姓名", "UserName_"));
                // This link reads Account_ and Device_ from dataOut itself, not from a record
                // argument, so it takes whichever row dataOut is positioned on when the link is
                // built.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmUserLoginSearch.detail").putParam("userCode", dataOut.getString("Account_"))
                            .putParam("device_", dataOut.getString("Device_"));
                    // A date bound is added only when the search row has a value, so an unset
                    // bound arrives at detail as an absent request parameter.
                    if (search.dataRow().hasValue("loginDateFrom_"))
                        url.putParam("loginDateFrom_", search.dataRow().getString("loginDateFrom_"));
                    if (search.dataRow().hasValue("loginDateTo_"))
                        url.putParam("loginDateTo_", search.dataRow().getString("loginDateTo_"));
                    if (search.dataRow().hasValue("logoutDateFrom_"))
                        url.putParam("logoutDateFrom_", search.dataRow().getString("logoutDateFrom_"));
                    if (search.dataRow().hasValue("logoutDateTo_"))
                        url.putParam("logoutDateTo_", search.dataRow().getString("logoutDateTo_"));
                    return url.getUrl();
                }));

                // Second card line: user code, login count and device side by side.
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style.getString2("用户代码", "Account_"));
                block2.slot1(style.getString2("登录次数", "login_times_"));
                block2.slot2(style.getString2("设备", "Device_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("最后登录", "login_time_"));

                // Last card line shows the online time, formatted by the lambda below rather than
                // taken raw.
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style2.getCustomRowString("在线时长", "login_second_", () -> {
                    // Splits a seconds total into days, hours, minutes and seconds and skips zero
                    // parts except seconds: 93784 gives "1 天 2 小时 3 分钟 4 秒", 3600 gives "1 小时 0
                    // 秒", and 0 gives "0 秒".
                    int loginSecond = dataOut.getInt("login_second_");
                    int sec = loginSecond % 60;
                    int min = loginSecond % (60 * 60) / 60;
                    int hour = loginSecond % (60 * 60 * 24) / (60 * 60);
                    int day = loginSecond / (60 * 60) / 24;
                    StringBuilder builder = new StringBuilder();
                    if (day != 0) {
                        builder.append(String.format("%s 天 ", day));
                    }
                    if (hour != 0) {
                        builder.append(String.format("%s 小时 ", hour));
                    }
                    if (min != 0) {
                        builder.append(String.format("%s 分钟 ", min));
                    }
                    builder.append(String.format("%s 秒", sec));
                    return builder.toString();
                }));

            } else {
                // The desktop branch shows the same fields as grid columns; the trailing numbers
                // are the widths passed to each field.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "用户代码", "Account_", 3);
                new StringField(grid, "用户姓名", "UserName_", 3);
                new DoubleField(grid, "登录次数", "login_times_", 2);
                new StringField(grid, "设备", "Device_", 2);
                new DateTimeField(grid, "最后登录", "login_time_", 4);

                // Uses the same day/hour/minute/second breakdown as the phone card, but reads the
                // seconds from the record being rendered and prints into the cell.
                var col5 = new StringField(grid, "在线时长", "login_second_", 6);
                col5.createText((record, html) -> {
                    int loginSecond = record.getInt("login_second_");
                    int sec = loginSecond % 60;
                    int min = loginSecond % (60 * 60) / 60;
                    int hour = loginSecond % (60 * 60 * 24) / (60 * 60);
                    int day = loginSecond / (60 * 60) / 24;
                    StringBuilder builder = new StringBuilder();
                    if (day != 0) {
                        builder.append(String.format("%s 天 ", day));
                    }
                    if (hour != 0) {
                        builder.append(String.format("%s 小时 ", hour));
                    }
                    if (min != 0) {
                        builder.append(String.format("%s 分钟 ", min));
                    }
                    builder.append(String.format("%s 秒", sec));
                    html.print(builder.toString());
                });

                var col6 = new OperaField(grid);
                // The operation column has an empty short name and builds the same detail link as
                // the phone card, taking user and device from the grid record.
                col6.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmUserLoginSearch.detail").putParam("userCode", record.getString("Account_"))
                            .putParam("device_", record.getString("Device_"));
                    if (search.dataRow().hasValue("loginDateFrom_"))
                        url.putParam("loginDateFrom_", search.dataRow().getString("loginDateFrom_"));
                    if (search.dataRow().hasValue("loginDateTo_"))
                        url.putParam("loginDateTo_", search.dataRow().getString("loginDateTo_"));
                    if (search.dataRow().hasValue("logoutDateFrom_"))
                        url.putParam("logoutDateFrom_", search.dataRow().getString("logoutDateFrom_"));
                    if (search.dataRow().hasValue("logoutDateTo_"))
                        url.putParam("logoutDateTo_", search.dataRow().getString("logoutDateTo_"));
                });

            }

            // The buffered "msg" value is shown once and then blanked in the buffer, so it does
            // not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one user's login entries for one device; it expects the user code and device that the
     * summary page's links put in the URL.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu entry leads back to the summary page.
        header.addLeftMenu("FrmUserLoginSearch", "用户登录汇总");
        header.setPageTitle("用户登录查询详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询用户的登录明细，根据登录时间倒序排列");
        }
        // The ".detail" suffix gives this page its own buffer key, separate from the summary
        // search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmUserLoginSearch.class.getSimpleName() + ".detail")) {

            // The user code and device are read through the page with this buffer, while the four
            // date bounds below come only from the request.
            String userCode = jspPage.getValue(buff, "userCode");
            // A missing user code or device ends the page at once with a message, before any
            // service call.
            if (Utils.isEmpty(userCode)) {
                return jspPage.setMessage("用户代码不允许为空");
            }
            String device = jspPage.getValue(buff, "device_");
            if (Utils.isEmpty(device)) {
                return jspPage.setMessage("设备类型不允许为空");
            }
            // getParameter returns null for any bound the summary link left out, and that null is
            // passed on in the service input as is.
            String loginDateFrom = getRequest().getParameter("loginDateFrom_");
            String loginDateTo = getRequest().getParameter("loginDateTo_");
            String logoutDateFrom = getRequest().getParameter("logoutDateFrom_");
            String logoutDateTo = getRequest().getParameter("logoutDateTo_");
            // The service expects the user under the key UserCode_, not the userCode name used in
            // the URL.
            var headIn = DataRow.of("UserCode_", userCode, "Device_", device, "loginDateFrom_",
                    loginDateFrom, "loginDateTo_", loginDateTo, "logoutDateFrom_", logoutDateFrom, "logoutDateTo_", logoutDateTo);
            ServiceSign svr = AdminServices.TAppCurrentUser.userloginDetailv2.callRemote(new CenterToken(this),
                    headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col0 = new StringField(grid, "用户", "UserName_", 2);
            col0.setShortName("");
            var col1 = new StringField(grid, "设备", "Device_", 3);
            // Each IP address is printed as a link that runs a web search for that address.
            var col2 = new StringField(grid, "登录IP", "clientIP_", 3).createText((record, html) -> {
                html.print("<a target=\"blank_\" href=\"https://www.baidu.com/s?wd=%s\">%s</a>\n", record.getString("clientIP_"), record.getString("clientIP_"));
            });
            var col3 = new StringField(grid, "状态", "is_online_", 2).createText((record, html) -> {
                // Maps the online flag to three labels: no value gives unknown, 1 gives online,
                // and any other number gives logged out.
                html.println("%s", record.hasValue("is_online_") ? record.getInt("is_online_") == 1 ? "在线中" : "已退出" : "未知状态");
            }).setAlign("center");
            var col4 = new DateTimeField(grid, "登录时间", "LoginTime_", 4);
            var col5 = new DateTimeField(grid, "退出时间", "LogoutTime_", 4);
            var col6 = new StringField(grid, "在线时长", "time_", 4);
            // Same duration breakdown as the summary page, applied to time_; here the seconds part
            // ends with a trailing space.
            col6.createText((record, html) -> {
                int loginSecond = record.getInt("time_");
                int sec = loginSecond % 60;
                int min = loginSecond % (60 * 60) / 60;
                int hour = loginSecond % (60 * 60 * 24) / (60 * 60);
                int day = loginSecond / (60 * 60) / 24;
                StringBuilder builder = new StringBuilder();
                if (day != 0) {
                    builder.append(String.format("%s 天 ", day));
                }
                if (hour != 0) {
                    builder.append(String.format("%s 小时 ", hour));
                }
                if (min != 0) {
                    builder.append(String.format("%s 分钟 ", min));
                }
                builder.append(String.format("%s 秒 ", sec));
                html.print(builder.toString());
            });
            // The LoginID_ value is shown as the token column.
            var col7 = new StringField(grid, "令牌", "LoginID_", 4);

            // On phones the grid is regrouped into lines: the first pairs the row number with the
            // user, and each other column gets its own table line; other clients keep the default
            // column layout.
            if (getClient().isPhone()) {
                // 第一行显示两个字段：登录序号、用户
                grid.addLine().addItem(it, col0);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // As on the summary page, the detail buffer's "msg" is shown once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes the function id unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
