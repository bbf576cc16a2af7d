/*
 * Serves an admin web form for keeping a table of province, city, county and street areas, plus
 * resident and fishing population figures. The execute method shows the list with cascading area
 * filters and delete/modify links. The append, modify, delete and the two Excel import entries
 * each handle one action. Every change goes through local or remote service calls rather than
 * direct data access. Status messages pass between requests through a per-user MemoryBuffer under
 * the "msg" key: delete writes it for the list, and append writes it for modify, and each reader
 * clears it after showing it once.
 */
package site.obvoro.admin.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.FishPopulationScale;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under the "it" module in the basic-settings menu group, restricted by the
 * "users" permission; prototype scope gives each request a fresh instance, so no request state
 * leaks between users.
 */
@Webform(module = "it", name = "全国区域维护", group = MenuGroupEnum.基本设置)
@Permission("users")
@Component
@Scope("prototype")
public class FrmAreaInfo extends CustomForm {

    /**
     * Builds the list page: cascading filters, a service query with the filter values, then a
     * phone card layout or a desktop grid over the same result.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("全国区域维护");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmAreaInfo.append");
        footer.addButton("导入", "FrmAreaInfo.importExcel");

        // This buffer is keyed by user code and "FrmAreaInfo" and is shared with delete(), which
        // leaves its result message here; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAreaInfo")) {
            // 引入js
            jspPage.addScriptFile("js/area/BaseArea.js");
            // 页面加载后执行的脚本
            jspPage.addScriptCode(html -> {
                // Runs these three script calls when the page loads, in this order.
                html.print("clearNearHidden();");
                html.print("trPosition();");
                html.print("page_main();");
            });
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAreaInfo").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The 属性 filter maps "" to all rows, "false" to custom rows and "true" to built-in
            // rows, matching the System_ flag the list later shows.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle//
                    .getString("属性", "System_")//
                    .toMap("", "全部")//
                    .toMap("false", "自定义")//
                    .toMap("true", "系统内置"), "MaxRecord_")//
            );
            // Seeded before loadConfig and readAll run, so 500 is only the starting row limit that
            // those calls may replace.
            search.dataRow().setValue("MaxRecord_", 500);
            BaseArea base = Application.getBean(BaseArea.class);

            // Province options come from getBaseArea("Area1_") and use each name as both key and
            // label; an empty list simply leaves the dropdown without options.
            final LinkedHashMap<String, String> area1Map = new LinkedHashMap<>();
            // 省份的动态数据
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    area1Map.put(area, area);
                }
            }
            search.addBlock(searchStyle.getString("省份", "Area1_")//
                    .toMap(area1Map))//
                    .display(ViewDisplay.强制显示.ordinal());

            // 城市的动态数据
            LinkedHashMap<String, String> area2Map = new LinkedHashMap<>();
            // The selected province comes first from the request and then from the buffer, so a
            // filter chosen earlier still drives the city list when the page is opened again
            // without parameters.
            String area1Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area1_"))) {
                area1Name = getRequest().getParameter("Area1_");
            } else if (Utils.isNotEmpty(buff.getString("Area1_"))) {
                area1Name = buff.getString("Area1_");
            }
            // With no province chosen, the city list gets only the "(无)" placeholder, which is
            // blanked again before the query.
            if (!"".equals(area1Name)) {
                List<String> area2 = base.getBaseArea(area1Name);
                for (String area : area2) {
                    area2Map.put(area, area);
                }
            } else {
                area2Map.put("(无)", "(无)");
            }
            search.addBlock(searchStyle.getString("城市", "Area2_")//
                    .toMap(area2Map))//
                    .display(ViewDisplay.强制显示.ordinal());

            // 县区的跟随动态数据
            LinkedHashMap<String, String> area3Map = new LinkedHashMap<>();
            // Same request-then-buffer fallback as for the province, one level down.
            String area2Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area2_"))) {
                area2Name = getRequest().getParameter("Area2_");
            } else if (Utils.isNotEmpty(buff.getString("Area2_"))) {
                area2Name = buff.getString("Area2_");
            }
            if (!"".equals(area2Name)) {
                // Child lists are looked up by the parent names joined with a backtick; for
                // example province P and city C give the key "P`C". If the province is empty while
                // a city is set, the key becomes "`C".
                List<String> area3 = base.getBaseArea(String.format("%s`%s", area1Name, area2Name));
                for (String area : area3) {
                    area3Map.put(area, area);
                }
            } else {
                area3Map.put("(无)", "(无)");
            }
            search.addBlock(searchStyle.getString("县区", "Area3_")//
                    .toMap(area3Map))//
                    .display(ViewDisplay.强制显示.ordinal());

            // 街道的跟随动态数据
            LinkedHashMap<String, String> area4Map = new LinkedHashMap<>();
            String area3Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area3_"))) {
                area3Name = getRequest().getParameter("Area3_");
            } else if (Utils.isNotEmpty(buff.getString("Area3_"))) {
                area3Name = buff.getString("Area3_");
            }
            if (!"".equals(area3Name)) {
                // The street list uses the three-level key, e.g. "P`C`D" for province P, city C
                // and county D.
                List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", area1Name, area2Name, area3Name));
                for (String area : area4) {
                    area4Map.put(area, area);
                }
            } else {
                area4Map.put("(无)", "(无)");
            }
            search.addBlock(searchStyle.getString("街道", "Area4_")//
                    .toMap(area4Map))//
                    .display(ViewDisplay.强制显示.ordinal());
            // The dropdown options above must exist before readAll fills the row from the "submit"
            // request, so these calls stay last in the filter setup.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The query works on a copy, so blanking the placeholders below does not change what
            // the search form shows.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // 占位选项视为未选择
            if ("请选择".equals(headIn.getString("Area1_")) || "(无)".equals(headIn.getString("Area1_"))) {
                // "请选择" and "(无)" are the placeholder choices; turning them into "" lets the
                // service treat that level as unfiltered. For example, with no province chosen the
                // city value "(无)" becomes "".
                headIn.setValue("Area1_", "");
            }
            if ("请选择".equals(headIn.getString("Area2_")) || "(无)".equals(headIn.getString("Area2_"))) {
                headIn.setValue("Area2_", "");
            }
            if ("请选择".equals(headIn.getString("Area3_")) || "(无)".equals(headIn.getString("Area3_"))) {
                headIn.setValue("Area3_", "");
            }
            if ("请选择".equals(headIn.getString("Area4_")) || "(无)".equals(headIn.getString("Area4_"))) {
                headIn.setValue("Area4_", "");
            }

            // The same signed call supplies the rows and, further down, the service id and export
            // key that the Excel export link carries.
            ServiceSign svr = CrmServices.TAppCusInfo.download_BaseArea.callLocal(this, headIn);
            // On failure only the service message is shown; the toolbar, export link and buffered
            // message are skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get stacked card blocks over dataOut, and other clients get a DataGrid
            // with the same columns.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();

                // block1
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("县区", "Area3_"));
                // Both links get a target and uid only for custom rows. Built-in rows (System_
                // true) keep plain text, matching the help line that built-in areas cannot be
                // changed or deleted.
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    UIUrl delete = new UIUrl().setText("删除");
                    UIUrl opera = new UIUrl().setText("内容");
                    // Reads dataOut's current row while the chunk renders it.
                    if (!dataOut.getBoolean("System_")) {
                        opera.setSite("FrmAreaInfo.modify");
                        opera.putParam("uid", dataOut.getString("UID_"));
                        delete.setSite("FrmAreaInfo.delete");
                        delete.putParam("uid", dataOut.getString("UID_"));
                    }
                    return String.format("%s %s", delete.toString(), opera.toString());
                }));

                // block2
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(style.getString2("省份", "Area1_"));
                block2.slot1(style.getString2("城市", "Area2_"));
                block2.slot2(style.getString2("街道", "Area4_"));

                // block3
                if ("131001".equals(getCorpNo())) {
                    // Population columns are added only when the corp number equals this fixed
                    // value; other corps never see them.
                    var block3 = new VuiBlock2101(chunk);
                    block3.slot0(style.getRowString2("钓鱼人口", "FishPopulation_"));
                    block3.slot1(style2.getCustomRowString("常住人口", "PrePopulation_", () -> {
                        // Only rows with a county get a link to setPopulation, carrying all three
                        // area names; province or city rows show the plain number formatted to at
                        // most four decimals.
                        if (Utils.isEmpty(dataOut.getString("Area3_")))
                            return Utils.formatFloat("#.####", dataOut.getDouble("PrePopulation_"));
                        else {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmAreaInfo.setPopulation");
                            url.putParam("area1", dataOut.getString("Area1_"));
                            url.putParam("area2", dataOut.getString("Area2_"));
                            url.putParam("area3", dataOut.getString("Area3_"));
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                    Utils.formatFloat("#.####", dataOut.getDouble("PrePopulation_")));
                        }
                    }));
                }

                // The property block prints the System_ flag as text: true gives 系统内置 and false
                // gives 自定义.
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(style2.getCustomRowString("属性", "System_",
                        () -> dataOut.getBoolean("System_") ? "系统内置" : "自定义"));
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The page size of 10000 puts up to 10000 rows on one grid page, far above the
                // 500-row default limit.
                grid.getPages().setPageSize(10000);
                new ItField(grid);
                new StringField(grid, "省份", "Area1_", 6);
                new StringField(grid, "城市", "Area2_", 6);
                new StringField(grid, "县区", "Area3_", 6);
                new StringField(grid, "街道", "Area4_", 6);
                // Desktop version of the corp-only population columns; the link rule matches the
                // phone card.
                if ("131001".equals(getCorpNo())) {
                    new DoubleField(grid, "钓鱼人口", "FishPopulation_");
                    DoubleField col8 = new DoubleField(grid, "常住人口", "PrePopulation_");
                    // Rows without Area3_ show the number only, and county rows link to
                    // setPopulation with area1 to area3 as parameters.
                    col8.createText((record, html) -> {
                        if (Utils.isEmpty(record.getString("Area3_")))
                            html.print(Utils.formatFloat("#.####", record.getDouble("PrePopulation_")));
                        else {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmAreaInfo.setPopulation");
                            url.putParam("area1", record.getString("Area1_"));
                            url.putParam("area2", record.getString("Area2_"));
                            url.putParam("area3", record.getString("Area3_"));
                            html.print("<a href=\"%s\">%s</a>", url.getUrl(),
                                    Utils.formatFloat("#.####", record.getDouble("PrePopulation_")));
                        }
                    });
                }
                // Shows the System_ flag as 系统内置 for true and 自定义 for false.
                BooleanField col5 = new BooleanField(grid, "属性", "System_", 4);
                col5.setBooleanText("系统内置", "自定义");
                new StringField(grid, "备注", "Remark_", 6);

                OperaField opera = new OperaField(grid);
                opera.setName("查看").setShortName("");
                // Built-in rows get no site, so the 查看 link leads nowhere for them; custom rows
                // open modify with their UID_.
                opera.createUrl((record, url) -> {
                    if (!record.getBoolean("System_")) {
                        url.setSite("FrmAreaInfo.modify");
                        url.putParam("uid", record.getString("UID_"));
                    }
                });
                OperaField delete = new OperaField(grid);
                delete.setValue("删除");
                delete.setShortName("");
                // The delete link follows the same rule and points at delete() only for custom
                // rows.
                delete.createUrl((record, url) -> {
                    if (!record.getBoolean("System_")) {
                        url.setSite("FrmAreaInfo.delete");
                        url.putParam("uid", record.getString("UID_"));
                    }
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("全国地市区域维护，系统内置区域不允许修改、删除");
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // exportExcel() reads the service id and export key from this link to rebuild the same
            // query for export.
            section1.addUrl().setSite("FrmAreaInfo.exportExcel").setName("导出到Excel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            UISheetUrl section2 = new UISheetUrl(toolbar);
            Plugins.attachMenu(this, section2, "execute");

            // Shows a message left by delete() once, then clears it so a reload does not show it
            // again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands export to ExportExcelQueue under the "FrmAreaInfo" key, with this method's own path as
     * its entry.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmAreaInfo", "FrmAreaInfo.exportExcel");
    }

    /**
     * Upload page for county resident population. One submit either downloads the template or
     * imports the current uploaded file through SvrAreaInfo.importExcel.
     */
    public IPage importAreaPopulation() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("导入区域常住人口");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载模板维护每个县镇的常住人口");

        var input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // These button values set the head fields exportTemplate and importFile, which choose the
        // branch below after ImportExcel reads the request.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Shows a waiting note in spanMsg when the import button is clicked, before the request
        // returns.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmAreInfo.importAreaPopulation");
            imp.init();
            // Returns null instead of a page, since the template goes out through the response
            // handed to ImportExcel.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate(); // 导出模板
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {// 导入
                DataSet dataSet = imp.dataSet();
                // An empty file list means nothing was uploaded, so only a prompt is shown.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Only the current uploaded file is read, unlike importExcel(), which loops
                    // over every file.
                    DataSet data = imp.readFileData(dataSet.current());
                    // A service failure throws here and falls into the generic catch below, which
                    // prints its message on the form.
                    AdminServices.SvrAreaInfo.importExcel.callLocal(this, data).isOkElseThrow();
                    new UIText(form).setText("<p>导入成功！</p>");
                }
            }
        } catch (ColumnValidateException err) {
            // Column numbers are shown counting from 1: a getCol() of 2 is printed as column 3,
            // and the row number is printed as given.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Form for a new area: on submit it saves with Status_ 1 and redirects to modify for the new
     * record; otherwise it shows the empty form.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("增加");
        // Uses the "FrmAreaInfo.modify" buffer so that the success message written here is read
        // and cleared by modify() after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAreaInfo.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAreaInfo.append");
            search.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            new StringField(search, "省份", "Area1_");
            new StringField(search, "城市", "Area2_");
            new StringField(search, "县区", "Area3_");
            new StringField(search, "街道", "Area4_");
            new StringField(search, "备注", "Remark_");
            // readAll fills the fields from the request; the fields must be added first so it
            // knows which ones to read.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("新增省、市、县、街道");

            // Any non-empty "opera" parameter marks a real submit, and a plain page open only
            // renders the form.
            String submit = getRequest().getParameter("opera");
            if ((submit != null && !"".equals(submit))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // Status_ tells update_BaseArea what kind of save this is: 1 here for a new
                // record, 2 in modify().
                headIn.setValue("Status_", 1);

                ServiceSign svr2 = TradeServices.ApiSalesArea.update_BaseArea.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "新增成功！");
                // The new UID_ returned by the service is passed on so modify() opens the record
                // just created.
                return new RedirectPage(this, "FrmAreaInfo.modify?uid=" + svr2.dataOut().head().getInt("UID_"));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one area by uid into an edit form; on submit it saves with Status_ 2 and reloads
     * itself through a redirect.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("修改");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAreaInfo.modify")) {
            // The uid comes through jspPage.getValue on the modify buffer. The save redirect below
            // carries no uid, so after saving the record is found only through this buffer.
            String uid = jspPage.getValue(buff, "uid");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAreaInfo.modify");
            search.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));
            // Unlike the list query, only UID_ is sent, and the form is bound to the first row
            // returned.
            ServiceSign svr = CrmServices.TAppCusInfo.download_BaseArea.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The record is set before readAll, so posted values replace the loaded ones on
            // submit.
            search.setRecord(dataOut.current());

            // Province is read-only here; only city, county, street and remark can change.
            new StringField(search, "省份", "Area1_").setReadonly(true);
            new StringField(search, "城市", "Area2_");
            new StringField(search, "县区", "Area3_");
            new StringField(search, "街道", "Area4_");
            new StringField(search, "属性", "System_").setReadonly(true).createText(//
                    (record, html) -> html.print(record.getBoolean("System_") ? "系统内置" : "自定义"));
            new StringField(search, "备注", "Remark_");
            new StringField(search, "更新人员", "UpdateName").setReadonly(true);
            new StringField(search, "建档人员", "AppName").setReadonly(true);

            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("修改城市、县区、街道！");

            String submit = getRequest().getParameter("opera");
            if ((submit != null && !"".equals(submit))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // Status_ 2 with the UID_ marks an update of this existing record.
                headIn.setValue("Status_", 2);
                headIn.setValue("UID_", uid);
                ServiceSign svr2 = TradeServices.ApiSalesArea.update_BaseArea.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "保存成功！");
                // Redirecting after a good save stops a browser refresh from posting the form
                // again; the message waits in the buffer.
                return new RedirectPage(this, "FrmAreaInfo.modify");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the record named by the uid request parameter and always returns to the list,
     * whether the call succeeds or fails.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAreaInfo")) {
            String uid = getRequest().getParameter("uid");

            // The call result decides only which message goes into the shared "FrmAreaInfo"
            // buffer; execute() shows it once and clears it.
            ServiceSign svr = TradeServices.ApiSalesArea.delete.callLocal(this, DataRow.of("UID_", uid));
            if (!svr.isFail())
                buff.setValue("msg", "删除成功！");
            else
                buff.setValue("msg", svr.dataOut().message());
            return new RedirectPage(this, "FrmAreaInfo");
        }
    }

    /**
     * Upload page for area records. Template download or import is chosen by the same button
     * fields as in importAreaPopulation, but here every uploaded file is imported in turn.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("导入资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载模板导入区域");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">注：若excel文件数据较多，建议您分多次进行导入！</p>");

        var input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Shows a waiting message on import click and indents the file input by one em.
        jspPage.addScriptCode(html -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('系统正在导入您的资料...');");
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // This template id sets the columns ImportExcel expects and the template it sends.
            imp.setTemplateId("TFrmBaseArea.importExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // 导出模板
                imp.exportTemplate();
                return null;
            }

            // exportTemplate is checked first, so a request with both flags only downloads the
            // template.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each file is read and imported on its own. If one fails, the exception ends
                    // the loop, but files already imported stay saved and keep their success
                    // lines.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Copies the parsed rows into a new DataSet and sends them to importArea. On success it adds a
     * success line and clears the cached area lists.
     */
    private void excelAppend(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            WorkingException {
        DataSet dataIn = new DataSet();
        // Moves back to the first row so that the fetch loop below copies every row, not just
        // those after the current position.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }
        ServiceSign svr = TradeServices.ApiSalesArea.importArea.callLocal(this, dataIn);
        if (svr.isFail()) {
            // Throwing stops the import of later files; importExcel shows the message through its
            // generic catch.
            throw new WorkingException(svr.dataOut().message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
        // Clears the record stored by corp under the BaseArea.getBaseArea key, from which the
        // dropdown lists in execute are built, so new areas can show up there.
        new RedisRecord(BufferType.getUserForm, getCorpNo(), "BaseArea.getBaseArea").clear();
    }

    // 设置钓鱼人口比例
    public IPage setFishingScale() throws ServiceExecuteException {
        // Edits the corp-wide fishing population ratio, which is stored as an option through a
        // remote central service.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("设置比例");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置钓鱼人口比例，不设置默认是0.023");

        jspPage.addCssFile("css/TFrmVineOptions.css");

        UIFormVertical form = jspPage.createForm();//
        form.setAction("FrmAreaInfo.setFishingScale");
        // The option's simple class name is both the form field name and the request parameter
        // read on save.
        var code = FishPopulationScale.class.getSimpleName();

        var fdValue = new StringField(form, "钓鱼人口比例", code);
        // The current stored value is put in first; readAll may then replace it with the posted
        // one.
        String value = Application.getBean(FishPopulationScale.class).getValue(this);
        form.current().setValue(fdValue.getField(), value);
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        // Only a submit with "opera" saves. The field keeps the value that readAll gave it, so
        // after a save it shows the submitted ratio.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String scale = getRequest().getParameter(code);

            var option = Application.getBean(FishPopulationScale.class);
            // The save goes to a remote service with a CenterToken, keyed by this corp's number
            // and the option's key and title.
            ServiceSign svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", this.getCorpNo(), //
                            "Code_", option.getKey(),//
                            "Name_", option.getTitle(),//
                            "Value_", scale//
                    ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                jspPage.setMessage("保存成功！");
            }
        }
        return jspPage;
    }

    // 维护常住人口
    public IPage setPopulation() throws ServiceExecuteException {
        // Edits the resident population of one county given by the area1 to area3 parameters, and
        // shows the fishing population derived from the current ratio.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAreaInfo", "全国区域维护");
        header.setPageTitle("维护常住人口");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护常住人口，保存后自动计算钓鱼人口");

        String area1 = getRequest().getParameter("area1");
        String area2 = getRequest().getParameter("area2");
        String area3 = getRequest().getParameter("area3");

        // getHeadOutElseThrow throws if the detail lookup fails, so the page is not built without
        // the stored figures.
        DataRow headOut = AdminServices.SvrAreaInfo.downloadDetail
                .callLocal(this, DataRow.of("Area1_", area1, "Area2_", area2, "Area3_", area3)).getHeadOutElseThrow();

        UIFormVertical form = jspPage.createForm();//
        form.setAction("FrmAreaInfo.setPopulation");
        // Copies the stored figures, such as PrePopulation_ and FishPopulation_, into the form
        // before the fields are added and read.
        form.current().copyValues(headOut);

        new StringField(form, "省份", "area1").setReadonly(true);
        form.current().setValue(area1, area1);
        new StringField(form, "城市", "area2").setReadonly(true);
        form.current().setValue(area2, area2);
        new StringField(form, "县区", "area3").setReadonly(true);
        form.current().setValue(area3, area3);

        // The ratio is read once per request and is used both for display and for the saved
        // Scale_.
        var scale = FishPopulationScale.getScale(this);
        new DoubleField(form, "比例", "scale").setReadonly(true);
        form.current().setValue("scale", scale);
        new DoubleField(form, "钓鱼人口", "FishPopulation_").setReadonly(true);
        new DoubleField(form, "常住人口", "PrePopulation_");

        // readAll comes after the stored values are copied in, so a posted PrePopulation_ replaces
        // the stored one on the form.
        form.readAll();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // 保存设置
            double prePop = Utils.strToDoubleDef(getRequest().getParameter("PrePopulation_"), 0);

            // The raw parameter is parsed with 0 passed as the fallback, so a blank population is
            // saved as 0.
            DataRow headIn = new DataRow();
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("PrePopulation_", prePop);
            // The ratio is saved along with the population, so the service receives the ratio used
            // for this save.
            headIn.setValue("Scale_", scale);
            // On failure this throws out of the method, and the success message and the
            // recalculation below are skipped.
            AdminServices.SvrAreaInfo.savePopulation.callLocal(this, headIn).isOkElseThrow();
            jspPage.setMessage("保存成功！");
            // Shows the derived figure at once without reloading: for example, with a ratio of
            // 0.023 (the default named in setFishingScale), 100000 residents give 2300.
            form.current().setValue("FishPopulation_", prePop * scale);
        }

        return jspPage;
    }

    /**
     * Hands any named entry point, such as "append" or "delete", to the default dispatch of the
     * base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
