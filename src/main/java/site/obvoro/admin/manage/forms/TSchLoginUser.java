/*
 * Serves the user login report: `execute` reads a date range (and, for super users, a user code),
 * calls the remote login-count service and shows one row per login day with a total and an export
 * link. Each row links to `detail`, passing the row's date and user code. `detail` and
 * `detail_phone` read those two values through `jspPage.getValue` with the same per-user
 * `TSchLoginUser` buffer and call the remote `Download` service for that single day. They then
 * show the individual login and logout records as a grid or as phone blocks. `export` and
 * `detailExport` hand the Excel output to `ExportExcelQueue`.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block306;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so per-request state kept in
 * this form is not shared between requests.
 */
@Component
@Scope("prototype")
@Webform(module = "it", group = MenuGroupEnum.管理报表, name = "用户登录查询")
@Permission("other.system.logs")
public class TSchLoginUser extends CustomForm {

    /**
     * Builds the search form, fetches per-day login counts and renders them, adding a summary line
     * and an export link to the toolbar.
     */
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用户登录查询");

        // Keyed by user code and the form name, this buffer is opened again under the same key by
        // `detail` and `detail_phone`; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchLoginUser")) {

            // Only phone clients get this script, which narrows the second table column to 3em and
            // right-aligns the last one.
            if (getClient().isPhone()) {
                jspPage.addScriptCode((html) -> {
                    html.print("$('ol.context li table tr td:nth-child(2)').css('width','3em');");
                    html.print("$('ol.context li table tr td:last-child').css('text-align','right');");
                });
            }

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same page, so a submitted search re-enters `execute`.
            search.buffer(buff).action("TSchLoginUser").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Both date inputs carry a `\d{4}-\d{2}-\d{2}` pattern, for example 2-digit month and
            // day such as 05 rather than 5.
            search.addBlock((new SsrFormStyleExtends())
                    .getCustomSearchButton(searchStyle.getDateRange("日期范围", "LoginTime_From", "LoginTime_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")));
            // 時間範圍
            search.dataRow().setValue("LoginTime_From", new FastDate());
            search.dataRow().setValue("LoginTime_To", new FastDate());

            // 若使用者为管理者，才显示用户筛选栏
            if (isSuperUser()) {
                // Non-super users get no `UserCode_` field, so the row sent to the service carries
                // no user code from this form.
                search.addBlock(searchStyle.getCodeName("用户名称", "UserCode_", DialogConfig.showUserDialog()).placeholder("请点击获取用户名称")
                        .readonly(true));
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // 呼叫后台服务取得资料
            ServiceSign svr = AdminServices.TAppCurrentUser.get_UserLogin_Count.callRemote(new CenterToken(this),
                    search.dataRow());
            // On failure the page shows the service message and returns with no list, toolbar
            // summary or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("登录日期", "LoginTime_"));
                // The lambda reads `LoginTime_` and `UserCode_` from the current record of
                // `dataOut`, so the URL depends on which row the chunk is positioned on when it
                // runs.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchLoginUser.detail");
                    url.putParam("date", dataOut.getString("LoginTime_"));
                    url.putParam("userCode", dataOut.getString("UserCode_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowString2("登录次数", "AllCount_"));


            } else {

                // Desktop layout: a grid with a row-number column, the login date, the count and
                // an operation link.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                {
                    DateField col = new DateField(grid, "登录日期", "LoginTime_");
                    col.setShortName("");
                }
                {
                    StringField col = new StringField(grid, "登录次数", "AllCount_", 4);
                    col.setShortName("");
                }
                {
                    OperaField col = new OperaField(grid);
                    col.setShortName("");
                    // Each grid row's link takes that record's date and user code to `detail`.
                    col.createUrl((record, url) -> {
                        url.setSite("TSchLoginUser.detail");
                        url.putParam("date", record.getString("LoginTime_"));
                        url.putParam("userCode", record.getString("UserCode_"));
                    });
                }
            }
            UIToolbar toolbar = jspPage.getToolBar(this);

            // Totals `AllCount_` over every returned row; for example, counts 3 and 5 give 8.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AllCount_");
            sum.run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据汇总");
            {
                StrongItem line = new StrongItem(section1);
                line.setName("登录汇总");
                line.setValue(sum.getDouble("AllCount_"));
            }

            {
                // The service id and export key let the export run reproduce this query's result.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出文件");
                url.setSite("TSchLoginUser.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A message left in the buffer is shown once, then blanked so the next page load does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the `TSchLoginUser` key, targeting `TSchLoginUser.export`.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)//
                .export("TSchLoginUser", "TSchLoginUser.export");
    }

    /**
     * Lists each login and logout record for the date and user code chosen on the list page, using
     * a desktop grid.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchLoginUser", "用户登录查询");
        header.setPageTitle("用户登录明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchLoginUser")) {

            String date = jspPage.getValue(buff, "date");
            String userCode = jspPage.getValue(buff, "userCode");

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            // The date string is parsed by `Datetime`, which declares `ParseException`.
            section1.addLine("统计日期： " + new Datetime(date).getDate());

            // The same date is sent as both `From` and `To`, so the query covers that single day.
            DataRow headIn = new DataRow();
            headIn.setValue("LoginTime_From", date);
            headIn.setValue("LoginTime_To", date);
            headIn.setValue("UserCode_", userCode);

            // 呼叫后台服务取得资料
            ServiceSign svr = AdminServices.TAppCurrentUser.Download.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Account and name columns both read `Code_`; `UserField` also takes `Name_` for the
            // displayed name.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid).setAlign("center");
            new StringField(grid, "用户帐号", "Code_", 4).setAlign("center");
            new UserField(grid, "用户名称", "Code_", "Name_").setAlign("center");
            new StringField(grid, "IP地址", "ClientIP_", 6);
            new StringField(grid, "登录日期", "LoginTime_", 6).setAlign("center");
            new StringField(grid, "退出日期", "LogoutTime_", 6).setAlign("center");
            {
                // This export link targets `detailExport` rather than `export`.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setSite("TSchLoginUser.detailExport");
                url.setName("导出文件");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the `TSchLoginUser` key with `TSchLoginUser.detail` as the
     * second argument.
     */
    public IPage detailExport() throws WorkingException {
        return new ExportExcelQueue(this)//
                .export("TSchLoginUser", "TSchLoginUser.detail");
    }

    /**
     * Phone version of `detail`: it runs the same single-day query but renders one `Block306` per
     * record, with no toolbar or export link.
     */
    public IPage detail_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchLoginUser", "用户登录查询");
        header.setPageTitle("用户登录明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchLoginUser")) {

            String date = jspPage.getValue(buff, "date");
            String userCode = jspPage.getValue(buff, "userCode");

            DataRow headIn = new DataRow();
            headIn.setValue("LoginTime_From", date);
            headIn.setValue("LoginTime_To", date);
            headIn.setValue("UserCode_", userCode);

            // 呼叫后台服务取得资料
            ServiceSign svr = AdminServices.TAppCurrentUser.Download.callRemote(new CenterToken(this), headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            // `fetch` advances through every record. Each block title joins name, code in brackets
            // and client IP, with two non-breaking spaces before the IP.
            while (dataOut.fetch()) {
                Block306 block = new Block306(box);
                block.getTitle().setText(dataOut.getString("Name_") + "(" + dataOut.getString("Code_") + ")&nbsp;&nbsp;"
                        + dataOut.getString("ClientIP_"));
                block.addItem("登录时间：" + dataOut.getString("LoginTime_"));
                block.addItem("退出时间：" + dataOut.getString("LogoutTime_"));
            }
        }
        return jspPage;
    }

    /**
     * Dispatches the requested function code through the base class default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
