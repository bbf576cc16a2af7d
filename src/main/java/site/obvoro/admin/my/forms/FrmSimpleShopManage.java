/*
 * A shop settings web form. The default entry shows three corporation options (register bonus
 * points, points-to-cash rate and points earning ratio) in editable blocks. When the request
 * carries "opera", it saves them one by one through a remote option service and stops at the first
 * failure. Two report pages query the local bookkeeping service: one for a date-range summary and
 * one for a single day's records, and each summary row links to the daily page. delete and cancel
 * leave their result message in the per-user buffer keyed "FrmSimpleShopManage.dailyCount" and
 * redirect to dailyCount, which shows that message once and clears it; qrCode renders a
 * registration link carrying the corp number as a QR code in the browser.
 */
package site.obvoro.admin.my.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.ShopIntegralExChange;
import site.obvoro.common.admin.options.corp.ShopIntegralRate;
import site.obvoro.common.admin.options.corp.ShopRegisterFreeIntegral;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form in module "my" under the basic settings menu group and requires the "users"
 * permission; prototype scope makes Spring create a fresh instance on each lookup.
 */
@Webform(module = "my", name = "店铺设置", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSimpleShopManage extends CustomForm {

    /**
     * Each input is first filled with the option value stored before this request, so a plain
     * visit shows the saved settings; a successful post then overwrites the inputs with the posted
     * values.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmSimpleBookKeeping.css");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置店铺相关参数，生成店铺二维码");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setSite("FrmSimpleShopManage.dailyCount").setName("每日营业统计");

        UrlRecord url2 = section2.addUrl();
        url2.setSite("FrmSimpleShopManage.lastSevenDayCount").setName("最近7日营业汇总");

        UIForm form = new UIForm(jspPage.getContent());
        form.setAction("FrmSimpleShopManage");
        form.setId("shop-manage");

        UIFooter footer = jspPage.getFooter();
        // The save button submits by form id, so it depends on the "shop-manage" id set just
        // above.
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        footer.addButton("店铺二维码", "FrmSimpleShopManage.qrCode");

        // 注册赠送积分
        ShopRegisterFreeIntegral objFree = Application.getBean(ShopRegisterFreeIntegral.class);
        // Reads the current stored value for this corporation; an empty value leaves the input
        // blank instead of writing an empty string into it.
        String freeValue = objFree.getValue(this);
        Block108 fdFreeIntegral = new Block108(form);
        fdFreeIntegral.getLabel().setText(objFree.getTitle());
        // Name and id are both the option key, which is the same parameter name read back when the
        // form is posted.
        fdFreeIntegral.getInput().setName(objFree.getKey()).setId(objFree.getKey());
        if (!Utils.isEmpty(freeValue)) {
            fdFreeIntegral.getInput().setValue(freeValue);
        }

        // 积分抵现汇率
        ShopIntegralExChange objExChange = Application.getBean(ShopIntegralExChange.class);
        String exChange = objExChange.getValue(this);
        Block108 fdExChange = new Block108(form);
        fdExChange.getLabel().setText(objExChange.getTitle());
        fdExChange.getInput().setName(objExChange.getKey()).setId(objExChange.getKey());
        if (!Utils.isEmpty(exChange)) {
            fdExChange.getInput().setValue(exChange);
        }

        // 积分获取比例
        ShopIntegralRate objIntegralRate = Application.getBean(ShopIntegralRate.class);
        String rate = objIntegralRate.getValue(this);
        Block108 fdIntegralRate = new Block108(form);
        fdIntegralRate.getLabel().setText(objIntegralRate.getTitle());
        fdIntegralRate.getInput().setName(objIntegralRate.getKey()).setId(objIntegralRate.getKey());
        if (!Utils.isEmpty(rate)) {
            fdIntegralRate.getInput().setValue(rate);
        }

        // Saving happens only when the "opera" parameter is non-empty; without it the page only
        // displays the values loaded above.
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            //注册赠送积分
            String freeIntegral = getRequest().getParameter(objFree.getKey());
            // Sends CorpNo_, Code_ (option key), Name_ (option title) and Value_ to the remote
            // option service under a CenterToken; the posted value is passed as received, with no
            // check or conversion here.
            var svrFree = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", this.getCorpNo(), "Code_", objFree.getKey(), "Name_", objFree.getTitle(), "Value_", freeIntegral));
            // Returning here leaves options saved earlier in place and skips later ones. For
            // example, if the exchange rate save fails, the register bonus is already stored, yet
            // all three inputs still show the values read before the post.
            if (svrFree.isFail()) {
                jspPage.setMessage(svrFree.dataOut().message());
                return jspPage;
            }

            //积分抵现汇率
            String change = getRequest().getParameter(objExChange.getKey());
            var svrExChange = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", this.getCorpNo(), "Code_", objExChange.getKey(), "Name_", objExChange.getTitle(), "Value_", change));
            if (svrExChange.isFail()) {
                jspPage.setMessage(svrExChange.dataOut().message());
                return jspPage;
            }

            //积分获取比例
            String integralRate = getRequest().getParameter(objIntegralRate.getKey());
            var svrIntegralRate = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", this.getCorpNo(), "Code_", objIntegralRate.getKey(), "Name_", objIntegralRate.getTitle(), "Value_", integralRate));
            if (svrIntegralRate.isFail()) {
                jspPage.setMessage(svrIntegralRate.dataOut().message());
                return jspPage;
            }

            // Reached only after all three saves succeed; the inputs must be reset here because
            // they still hold the pre-save values.
            jspPage.setMessage("保存成功！");
            fdFreeIntegral.getInput().setValue(freeIntegral);
            fdExChange.getInput().setValue(change);
            fdIntegralRate.getInput().setValue(integralRate);
        }

        return jspPage;
    }

    /**
     * Summary page whose search form is backed by a per-user buffer keyed by this page, so filter
     * values are kept between visits.
     */
    public IPage lastSevenDayCount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSimpleShopManage", "店铺设置");
        header.setPageTitle("最近7日营业汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询最近7日营业汇总记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSimpleShopManage.lastSevenDayCount")) {
            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSimpleShopManage.lastSevenDayCount");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to today minus 6 days and the end date to today, which is
            // seven calendar days counted inclusively. For example, on the 10th the range runs
            // from the 4th to the 10th.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -6).getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // 查询
            var svr = FinanceServices.SvrSimpleBookKeeping.searchlastSevenDayCount.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 创建 grid
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "记账日期", "TBDate_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, "金额", "Amount_");

            DoubleField col3 = new DoubleField(grid, "客户数", "CusNum_");

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue("明细");
            // The detail link passes the row's date as tbDate and status=1, which dailyCount uses
            // to override its date and status filters.
            opera.createUrl((ds, url) -> {
                url.setSite("FrmSimpleShopManage.dailyCount");
                url.putParam("tbDate", ds.getString("TBDate_"));
                url.putParam("status", "1");
            });

            // On phones the columns go into two lines: index, date and detail link first, then
            // amount and customer count shown as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Daily records page; its buffer key is also used by delete and cancel to hand back their
     * messages.
     */
    public IPage dailyCount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSimpleShopManage", "店铺设置");
        header.setPageTitle("每日营业统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询每日营业记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSimpleShopManage.dailyCount")) {
            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSimpleShopManage.dailyCount");


            String tbDate = getRequest().getParameter("tbDate");
            DateField fdDateFrom = new DateField(search, "记账日期", "TBDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date defaults to today in both the current row and the buffer, and a tbDate
            // parameter replaces both, so a link from the summary wins over a remembered date.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            search.getBuffer().setValue(fdDateFrom.getField(), new FastDate());
            if (!Utils.isEmpty(tbDate)) {
                search.current().setValue(fdDateFrom.getField(), tbDate);
                search.getBuffer().setValue(fdDateFrom.getField(), tbDate);
            }

            String status = getRequest().getParameter("status");
            OptionField fdStatus = new OptionField(search, "状态", "Status_");
            fdStatus.put("1", "生效");
            fdStatus.put("0", "草稿");
            // A status parameter likewise overrides the current row and the buffer. "1" means
            // effective and "0" means draft.
            if (!Utils.isEmpty(status)) {
                search.current().setValue(fdStatus.getField(), status);
                search.getBuffer().setValue(fdStatus.getField(), status);
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // 查询
            var svr = FinanceServices.SvrSimpleBookKeeping.searchDailyCount.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 创建 grid
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "编号", "BookNo_", 4);
            col1.setShortName("");
            // Only when viewing drafts (status 0) on a phone does the number link to
            // FrmSimpleBookKeeping with that row's bookNo.
            if (fdStatus.getInt() == 0 && getClient().isPhone()) {
                col1.createUrl((ds, url) -> {
                    url.setSite("FrmSimpleBookKeeping");
                    url.putParam("bookNo", ds.getString("BookNo_"));
                });
            }

            StringField col2 = new StringField(grid, "手机号", "Mobile_", 5);

            StringField col3 = new StringField(grid, "姓名", "Name_", 4);

            DoubleField col4 = new DoubleField(grid, "金额", "Amount_");

            RadioField col5 = new RadioField(grid, "支付方式", "PayType_", 4);
            col5.add("微信", "支付宝", "现金");

            DoubleField col6 = new DoubleField(grid, "找零", "GiveAmount_");

            DoubleField col7 = new DoubleField(grid, "积分抵扣", "Integral_");

            StringField col8 = new StringField(grid, "备注", "Remark_", 10);

            // Left null off phones; it is only passed to addItem inside the phone branch below,
            // where it has been created.
            OperaField opera = null;
            if (getClient().isPhone()) {
                opera = new OperaField(grid);
                opera.setShortName("");
                // Draft rows offer delete and other rows offer cancel. The lambda reads the filter
                // again for each row, so every row in one grid gets the same action.
                opera.setValue(fdStatus.getInt() == 0 ? "删除" : "撤销");
                opera.createUrl((ds, url) -> {
                    if (fdStatus.getInt() == 0) {
                        url.setSite("FrmSimpleShopManage.delete");
                    } else {
                        url.setSite("FrmSimpleShopManage.cancel");
                    }
                    url.putParam("bookNo", ds.getString("BookNo_"));
                });
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8);
            }

            // Shows a message left by delete or cancel and then blanks it in the buffer, so a
            // later reload of this page does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Deletes the record named by the bookNo parameter and records either the service's error
     * message or a success text in the dailyCount buffer. The buffer is closed when the try block
     * exits, after the redirect page is built.
     */
    public IPage delete() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSimpleShopManage.dailyCount")) {
            var bookNo = getRequest().getParameter("bookNo");

            var svr = FinanceServices.SvrSimpleBookKeeping.delete.callLocal(this, DataRow.of("BookNo_", bookNo));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("编号 %s 已删除！", bookNo));
            }
            return new RedirectPage(this, "FrmSimpleShopManage.dailyCount");
        }
    }

    /**
     * Same pattern as delete, but it calls the bookkeeping cancel service and writes a cancelled
     * text on success.
     */
    public IPage cancel() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSimpleShopManage.dailyCount")) {
            var bookNo = getRequest().getParameter("bookNo");

            var svr = FinanceServices.SvrSimpleBookKeeping.cancel.callLocal(this, DataRow.of("BookNo_", bookNo));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("编号 %s 已撤销！", bookNo));
            }
            return new RedirectPage(this, "FrmSimpleShopManage.dailyCount");
        }
    }

    /**
     * Builds a page with the shop short name and the current user's mobile number, plus a QR code
     * that points to the public registration page with this corporation as recommender.
     */
    public IPage qrCode() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmSimpleShopManage.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSimpleShopManage", "店铺设置");
        header.setPageTitle("店铺二维码");

        jspPage.addScriptFile("js/client/jquery.qrcode.js");
        jspPage.addScriptFile("js/client/qrcode.js");

        // The help text is added only for non-phone clients.
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("店铺二维码:");
            section1.addLine("扫码将跳转至“钓友汇注册”页面");
        }

        UIGroupBox centre = new UIGroupBox(jspPage.getContent());

        UIGroupBox box = new UIGroupBox(centre);
        box.setId("qrcodeCanvas");
        new UIDiv(box).setText(String.format("店铺名称: %s", OurInfoList.getShortName(this.getCorpNo())));
        // Fails with UserNotFindException when the current user code is not in the user list.
        UserInfoEntity userinfo = UserList.build().get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));
        new UIDiv(box).setText(String.format("联系电话: %s", userinfo.getMobile_()));

        // 截取站点根地址
        String site = MyConfig.diaoyou().website();
        if (site.contains(".site")) {
            site = site.substring(0, site.indexOf(".site") + 5);
        } else if (site.contains("/forms")) {
            site = site.substring(0, site.indexOf("/forms"));
        }

        String url = site + "/public/register?recommendCorpNo=" + this.getCorpNo();
        // Client-side script draws the QR code into the #qrcodeCanvas box, sized square at 80% of
        // that box's width, using the two qrcode scripts added above.
        jspPage.addScriptCode(html -> {
            html.println("jQuery('#qrcodeCanvas').qrcode({");
            html.println("    width: $('#qrcodeCanvas').width() *0.8, ");
            html.println("    height: $('#qrcodeCanvas').width() *0.8, ");
            html.println("    text: '%s'", url);
            html.println("});");
        });
        return jspPage;
    }

    /**
     * Routes function calls to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
