/*
 * Admin page that lists accounts (帐套) from the remote longUnused service and lets staff stop
 * several of them in one batch, with a second page for one account's login records. execute builds
 * the search form and fills its defaults, then merges config and request values and calls the
 * service. It builds a grid in which only rows flagged mark_ that are not already stopped get a
 * checkbox. If the request carries opera=batchStop, it sends the checked account codes to
 * batchStop and keeps a success message in a per-user MemoryBuffer. It then redirects back, and
 * the next execute shows that message and clears it.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.IndustryList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "admin", name = "帐套使用状态检查", group = MenuGroupEnum.其它工具)
@Permission("service.book.manage")
@Component
@Scope("prototype")
public class FrmOurInfoCheck extends CustomForm {

    /**
     * The account list is always queried and the grid built first, so a batch-stop request that
     * fails or has no selection still returns the list with its message.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        // 添加javascript
        page.addScriptCode(html -> html.println("blockCheck();"));

        // 使用说明
        UIToolbar toolbar = page.<UIToolbar>getToolBar(this);
        UISheetHelp sheetHelp = toolbar.getSheetHelp();
        sheetHelp.addLine("1.查询条件支持模糊查询：编号、简称、全称栏位");
        sheetHelp.addLine("2.编号标记为红色代表：该帐套用户最后登录时间在三个月以前");

        // The buffer key is per user and per form; detail uses a different key, so messages stored
        // here never appear on the detail page.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOurInfoCheck");
        try {
            page.addScriptCode(html -> html.print("trPosition();"));
            // 查询条件
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmOurInfoCheck").buffer(buff).dataRow(new DataRow()).strict(false);

            // The extra search blocks below use this display mode: default-hidden on phones,
            // selectable on other clients, which also get the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            //判断是否为手机
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //查询方式
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_")
            );
            // These defaults are set before loadConfig and readAll are called further down.
            search.dataRow().setValue("MaxRecord_", 500);
            //管控日期是创建时间
            search.addBlock(formStyle.getDateRange("创建日期", "DateFrom_", "DateTo_"));
            // The default range runs from the start of the same day one year ago to the end of
            // today.
            search.dataRow().setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Year, -1).toDayStart());
            search.dataRow().setValue("DateTo_", new Datetime().toDayEnd().getDate());

            //帐套状态
            LinkedHashMap<String, String> corpStatusMap = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the empty-key "全部" option is listed first.
            corpStatusMap.put("", "全部");
            for (OurInfoEntity.CorpStatus item : OurInfoEntity.CorpStatus.values()) {
                // The option keys are enum ordinals as strings, so the first CorpStatus constant
                // submits "0".
                corpStatusMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(formStyle.getString("使用状态", "Status_").toMap(corpStatusMap)).display(display);
            search.dataRow().setValue("Status_", OurInfoEntity.CorpStatus.已启用);
            //产业类别
            LinkedHashMap<String, String> originalMap = new LinkedHashMap<>();
            originalMap.put("", "全部");
            for (Original item : Original.values()) {
                originalMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(formStyle.getString("产业类别", "Original_").toMap(originalMap)).display(display);

            //行业版本
            Map<String, String> industryMap = IndustryList.create()
                    .stream()
                    .filter(item -> item.getUsed_() == UsedEnum.使用中)
                    .collect(Collectors.toMap(IndustryInfoEntity::getCode_, IndustryInfoEntity::getName_));
            // "全部" is added before the industry entries so it comes first among the options.
            search.addBlock(formStyle.getString("行业版本", "IndustryCode_")
                    .toMap("", "全部")
                    .toMap(industryMap)
            ).display(display);

            // 默认项
            search.loadConfig(this);
            // 读取URL
            search.readAll(this.getRequest(), "submit");

            // The whole search row, with defaults, saved config and request values merged, is the
            // service input.
            ServiceSign svr = AdminServices.TAppOurInfo.longUnused.callRemote(new CenterToken(this), search.dataRow());

            // On failure only the message is shown; no grid or batch handling follows.
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // The grid sits inside this form so that its checkboxes are submitted together when
            // the batch button posts batchForm.
            UIForm batchForm = new UIForm(page.getContent());
            batchForm.setId("batchForm");
            DataGrid grid = page.createGrid(batchForm, dataOut);
            // 仅标记且未停用的帐套可勾选
            AbstractField checked = new StringField(grid, "选择", "Checked_", 2).createText((dataRow, html) -> {
                if (dataRow.getBoolean("mark_") && dataRow.getEnum("Status_", OurInfoEntity.CorpStatus.class) != OurInfoEntity.CorpStatus.停止使用) {
                    html.println("<input type='checkbox' name='corp_no_' value='%s' />", dataRow.getString("CorpNo_"));
                }
            }).setAlign("center").setShortName("");
            ItField it = new ItField(grid);
            AbstractField col12 = new RadioField(grid, "产业类别", "Original_", 3).add(Original.values()).setAlign("center");
            StringField col11 = new StringField(grid, "行业版本", "IndustryName_", 5);
            RadioField paymentType = new RadioField(grid, "收费类别", "PaymentType_", 3);
            paymentType.add(OurInfoEntity.PaymentTypeEnum.values());
            paymentType.setAlign("center");
            AbstractField col1 = new RadioField(grid, "状态", "Status_", 3).add(OurInfoEntity.CorpStatus.values()).setAlign("center");
            // Red bold text follows the service's mark_ flag, the same flag that decides whether
            // the row can be checked.
            AbstractField col4 = new StringField(grid, "帐套代码", "CorpNo_", 4).createText((dataRow, html) -> {
                String corpNo1 = dataRow.getString("CorpNo_");
                if (dataRow.getBoolean("mark_")) {
                    html.println("<span style='color:red;font-weight:bold;'>%s</span>", corpNo1);
                } else {
                    html.println(corpNo1);
                }
            });
            StringField col10 = new StringField(grid, "帐套全称", "Name_", 12);
            col10.setShortName("");
            StringField col8 = new StringField(grid, "用户数量", "MaxUserNum_", 3);
            AbstractField col6 = new StringField(grid, "登记时间", "AppDate_", 6).setAlign("center");
            AbstractField col9 = new StringField(grid, "最后登录", "LastLoginTime_", 6).setAlign("center");

            // Opens the account edit form in a new tab, passing the code as corpNo.
            AbstractField opera = new OperaField(grid).setShortName("").createUrl((dataRow, url) -> {
                url.setSite("TFrmOurInfo.modifyCorp").putParam("corpNo", dataRow.getString("CorpNo_")).setTarget("_blank");
            });
            // Links to detail on this form with the code as CorpNo, the name detail reads through
            // page.getValue.
            AbstractField opera2 = new OperaField(grid).setShortName("").setValue("登录明细").createUrl((dataRow, url) -> {
                url.setSite("FrmOurInfoCheck.detail").putParam("CorpNo", dataRow.getString("CorpNo_"));
            });
            //设置手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(checked, it, col10, opera);
                grid.addLine().addItem(col4, col11).setTable(true);
                grid.addLine().addItem(col1, col12).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(opera2).setTable(true);
            }

            page.getFooter().setCheckAllTargetId("corp_no_");
            // The button submits batchForm with 'batchStop'; the branch below runs only when the
            // request's opera parameter equals "batchStop".
            page.getFooter().addButton("批量停用", String.format("javascript:submitForm('%s','batchStop');", batchForm.getId()));

            //判断批量停用操作
            if ("batchStop".equals(this.getRequest().getParameter("opera"))) {
                String[] corpNo = getRequest().getParameterValues("corp_no_");
                // With nothing checked the service is not called and the list is returned with a
                // prompt.
                if (Utils.isEmpty(corpNo)) {
                    return page.setMessage("请选择至少一个帐套进行操作");
                }
                DataSet dataIn = new DataSet();
                for (String item : corpNo) {
                    // Each checked code becomes one row with a CorpNo_ field in the service input.
                    dataIn.append().setValue("CorpNo_", item);
                }
                ServiceSign stopSvr = AdminServices.TAppOurInfo.batchStop.callRemote(new CenterToken(this), dataIn);
                // On failure the error is shown on the current page and no redirect happens.
                if (stopSvr.isFail(page::showError)) {
                    return page;
                }
                // The message is kept in the buffer because the redirect starts a new request,
                // where the else branch below shows it once and then clears it.
                buff.setValue("msg", "操作成功");
                return new RedirectPage(this, "FrmOurInfoCheck");
            } else {
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } finally {
            // Runs on every exit, including both early returns and the redirect, so the buffer is
            // always closed after msg is written.
            buff.close();
        }
        return page;
    }

    /**
     * Shows the login records that longUnusedDetail returns for one account; the help text
     * describes them as the latest ten.
     */
    public IPage detail() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("登录明细");
        // 自定义工具栏
        UIToolbar toolbar = page.<UIToolbar>getToolBar(this);
        // 使用说明
        UISheetHelp sheetHelp = toolbar.getSheetHelp();
        sheetHelp.addLine("1.查询帐套下最近十次的登录信息");
        //定义缓存服务 MemoryBuffer
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOurInfoCheck.detail");
        try {
            page.addScriptCode(html -> html.print("trPosition();"));
            // The account code comes from the CorpNo value that the execute grid's "登录明细" link
            // passes.
            String corpNo = page.getValue(buff, "CorpNo");
            // The code is sent as CorpNo_ in a single-row input.
            ServiceSign svr = AdminServices.TAppOurInfo.longUnusedDetail.callRemote(new CenterToken(this), DataRow.of("CorpNo_", corpNo));
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "主机", "LoginServer_", 4);
            StringField col2 = new StringField(grid, "帐套代码", "CorpNo_", 4);
            StringField col3 = new StringField(grid, "帐套全称", "CorpName_", 6);
            StringField col4 = new StringField(grid, "帐号代码", "Account_", 4);
            StringField col5 = new StringField(grid, "姓名", "Name_", 4);
            DateTimeField col6 = new DateTimeField(grid, "登录时间", "LoginTime_", 6);
            StringField col7 = new StringField(grid, "生命", "Viability_", 2);
            DateTimeField col8 = new DateTimeField(grid, "登出时间", "LogoutTime_", 6);
            StringField col9 = new StringField(grid, "设备", "Computer_", 12);

            //设置手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }


            // Uses the same show-once-then-clear message pattern as execute, but with this
            // method's own buffer key.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * Hands the requested function id, such as "detail", to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
