/*
 * Serves a page for maintaining area records on four levels (province, city, county, street), with
 * add, edit, delete, Excel import and grid-column setup. execute builds the list: it resolves each
 * level's selection from the request or a per-user memory buffer and fills the child drop-down
 * from BaseArea.getBaseArea. It then blanks placeholder choices, queries download_BaseArea and
 * renders the grid. append, modify and delete write to the update_BaseArea and delete services,
 * then redirect while leaving a one-time "msg" in a buffer for the next page to show and clear.
 * importExcel sends each uploaded sheet to importArea through excelAppend.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each bean lookup a new instance of this form; every entry point requires
 * the service.base.options permission.
 */
@Permission("service.base.options")
@Component
@Scope("prototype")
@Webform(module = "admin", name = "全国地市区域维护", group = MenuGroupEnum.基本设置)
@LastModified(name = "王小明", date = "2024-01-04")
public class TFrmBaseArea extends CustomForm {

    /**
     * Renders the searchable area list; returns early with only the service's error message if the
     * list query fails.
     */
    @Override
    public IPage execute() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("全国地市区域维护");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmBaseArea.append");
        footer.addButton("导入", "TFrmBaseArea.importExcel");
        // The buffer key is the user code plus "TFrmBaseArea", the same key delete uses, so a
        // message delete stores is shown and cleared here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmBaseArea.class.getSimpleName()})) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("page_main();");
            });
            var base = (BaseArea) Application.getBean(BaseArea.class);
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(TFrmBaseArea.class.getSimpleName())
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("显示时间", "ShowDate")
                            .toMap("false", "不显示")
                            .toMap("true", "显示"),"MaxRecord_"));
            // These defaults go into dataIn before search.readAll runs, so submitted values read
            // later replace them; MaxRecord_ starts at 500 and dates start hidden.
            dataIn.setValue("ShowDate", "false");
            dataIn.setValue("sup", OurInfoList.getShortName(getCorpNo()));
            dataIn.setValue("MaxRecord_", 500);

            // Each map uses the area name as both option value and label; LinkedHashMap keeps the
            // order getBaseArea returned.
            LinkedHashMap<String, String> area1Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area2Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area3Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area4Map = new LinkedHashMap<>();
            // The top level is looked up with the literal key "Area1_"; deeper levels use the
            // selected parent names as the key.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    area1Map.put(area, area);
                }
            }
            // A level's selection comes from the request parameter first, then from the buffer,
            // else stays empty; e.g. no Area1_ parameter but buffer holding A gives area1Name = A.
            String area1Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area1_"))) {
                area1Name = getRequest().getParameter("Area1_");
            } else {
                if (Utils.isNotEmpty(buff.getString("Area1_"))) {
                    area1Name = buff.getString("Area1_");
                }
            }

            // With no province chosen, the city list holds only the "(无)" placeholder, which is
            // later treated as no selection.
            if (!"".equals(area1Name)) {
                List<String> area2 = base.getBaseArea(area1Name);
                for (String area : area2) {
                    area2Map.put(area, area);
                }
            } else {
                area2Map.put("(无)", "(无)");
            }
            String area2Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area2_"))) {
                area2Name = getRequest().getParameter("Area2_");
            } else {
                if (Utils.isNotEmpty(buff.getString("Area2_"))) {
                    area2Name = buff.getString("Area2_");
                }
            }


            if (!"".equals(area2Name)) {
                // The lookup key joins parent names with a backtick, e.g. province A and city B
                // give "A`B".
                List<String> area3 = base.getBaseArea(String.format("%s`%s", area1Name, area2Name));
                for (String area : area3) {
                    area3Map.put(area, area);
                }
            } else {
                area3Map.put("(无)", "(无)");
            }
            String area3Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area3_"))) {
                area3Name = getRequest().getParameter("Area3_");
            } else {
                if (Utils.isNotEmpty(buff.getString("Area3_"))) {
                    area3Name = buff.getString("Area3_");
                }
            }

            if (!"".equals(area3Name)) {
                // Three levels joined the same way, e.g. "A`B`C", give the street options.
                List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", area1Name, area2Name, area3Name));
                for (String area : area4) {
                    area4Map.put(area, area);
                }
            } else {
                area4Map.put("(无)", "(无)");
            }
            search.addBlock(formStyle.getString("省份","Area1_").toMap(area1Map)).display(0);
            search.addBlock(formStyle.getString("城市","Area2_").toMap(area2Map)).display(0);
            search.addBlock(formStyle.getString("县区","Area3_").toMap(area3Map)).display(0);
            search.addBlock(formStyle.getString("街道","Area4_").toMap(area4Map)).display(0);
            // The submitted search values are read only after every block and its option map
            // exist.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Placeholders are cleared on a copy so the search row itself is left as read.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // "请选择" and "(无)" are display placeholders, not area names, so each is sent to the
            // service as an empty string for that level.
            if ("请选择".equals(headIn.getString("Area1_")) || "(无)".equals(headIn.getString("Area1_"))) {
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

            // On failure the page carries only the service message and no grid is built.
            ServiceSign svr = CrmServices.TAppCusInfo.download_BaseArea.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps results up to that many rows on one page.
            grid.getPages().setPageSize(10000);

            var it = new ItField(grid);
            var col1 = new StringField(grid, "省份", "Area1_", 6);
            var col2 = new StringField(grid, "城市", "Area2_", 6);
            var col3 = new StringField(grid, "县区", "Area3_", 6);
            var col4 = new StringField(grid, "街道", "Area4_", 6);
            var col5= new BooleanField(grid,"低阶","IsBottom_",2);
            var col6 = new StringField(grid, "备注", "Remark_", 6);
            var col7 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
            var col8 = new StringField(grid, "更新日期", "UpdateDate_", 6);
            var col9 = new UserField(grid, "更新人员", "AppUser_", "AppName");
            var col10 = new StringField(grid, "建档日期", "AppDate_", 6);

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBaseArea.modify");
                url.putParam("uid", record.getString("UID_"));
            });

            OperaField delete = new OperaField(null);// 不指定所属，直接加入grid中
            delete.setWidth(3);
            delete.setField("fdDelete");
            delete.setValue("删除");
            delete.setShortName("");
            delete.createUrl((record, url) -> {
                url.setSite("TFrmBaseArea.delete");
                url.putParam("uid", record.getString("UID_"));
            });
            grid.addComponent(delete);

            // Phones get a fixed multi-line layout; other clients load the column layout saved
            // under this class name, which setCustomGrid edits.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera, delete);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmBaseArea.class.getSimpleName(), null, true);
            }

            // The four user and date columns get width 0 unless ShowDate is exactly "true"; it
            // defaults to "false".
            if (!"true".equals(headIn.getString("ShowDate"))) {
                col7.setWidth(0);
                col8.setWidth(0);
                col9.setWidth(0);
                col10.setWidth(0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("全国地市区域维护");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The grid-customisation link is offered only where the saved column layout is used,
            // i.e. off phones.
            if (!getClient().isPhone()) {
                section1.addUrl().setName("表格自定义").setSite("TFrmBaseArea.setCustomGrid");
            }

            // The message is cleared right after it is set, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty entry form; when submitted, it creates the record and redirects to its edit
     * page.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBaseArea.class.getSimpleName(), "全国地市区域维护");
        header.setPageTitle("增加");
        // The ".modify" key is shared with modify, so the success message set here is displayed by
        // the edit page the redirect opens.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmBaseArea.class.getSimpleName() + ".modify"})) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBaseArea.append");
            search.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            new StringField(search, "省份", "Area1_");
            new StringField(search, "城市", "Area2_");
            new StringField(search, "县区", "Area3_");
            new StringField(search, "街道", "Area4_");
            new StringField(search, "备注", "Remark_");
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("全国地市区域维护！");


            // A non-empty "opera" parameter marks a save submission; without it the form is only
            // displayed.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // append sends Status_ 1 and modify sends Status_ 2 to the same update_BaseArea
                // service.
                headIn.setValue("Status_", 1);
                ServiceSign svrUpdate = TradeServices.ApiSalesArea.update_BaseArea.callLocal(this, headIn);
                if (svrUpdate.isFail()) {
                    jspPage.setMessage(svrUpdate.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "新增成功！");
                // The new record's UID_ is read from the head of the service output and passed to
                // the edit page.
                return new RedirectPage(this, "TFrmBaseArea.modify?uid=" + svrUpdate.dataOut().head().getInt("UID_"));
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
     * Loads one record by uid into an edit form and saves submitted changes through
     * update_BaseArea.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBaseArea.class.getSimpleName(), "全国地市区域维护");
        header.setPageTitle("修改");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmBaseArea.class.getSimpleName() + ".modify"})) {

            // The uid is read through the buffer argument; the redirect after saving passes no uid
            // and relies on this lookup.
            String uid = jspPage.getValue(buff, "uid");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBaseArea.modify");
            search.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // The record is fetched before the fields exist, and setRecord binds it so the fields
            // show its stored values.
            ServiceSign svr = CrmServices.TAppCusInfo.download_BaseArea.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.current());
            new StringField(search, "省份", "Area1_").setReadonly(true);
            new StringField(search, "城市", "Area2_");
            new StringField(search, "县区", "Area3_");
            new StringField(search, "街道", "Area4_");
            // IsBottom_ is read-only and shown as "是" or "否" from its boolean value, not its raw
            // text.
            new StringField(search, "低阶", "IsBottom_").setReadonly(true).createText((record, html) -> {
                html.print(record.getBoolean("IsBottom_") ? "是" : "否");
            });
            new StringField(search, "备注", "Remark_");
            new StringField(search, "更新人员", "UpdateName").setReadonly(true);
            new StringField(search, "建档人员", "AppName").setReadonly(true);
            // readAll lays submitted values over the loaded record, and search.current() then
            // supplies the save payload.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("全国地市区域维护！");

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                headIn.setValue("Status_", 2);
                // UID_ is set after copying the form values, so the uid from the buffer decides
                // which record is updated.
                headIn.setValue("UID_", uid);
                ServiceSign svrUpdate = TradeServices.ApiSalesArea.update_BaseArea.callLocal(this, headIn);
                if (svrUpdate.isFail()) {
                    jspPage.setMessage(svrUpdate.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "保存成功！");
                // The redirect carries no uid parameter; the edit page recovers it through the
                // shared buffer.
                return new RedirectPage(this, "TFrmBaseArea.modify");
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
     * Deletes the record named by the "uid" request parameter and always returns to the list,
     * which shows the stored outcome message.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBaseArea"})) {
            String uid = getRequest().getParameter("uid");
            ServiceSign svr = TradeServices.ApiSalesArea.delete.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isOk()) {
                buff.setValue("msg", "删除成功！");
            } else {
                // On failure the service's message is stored instead of the success text.
                buff.setValue("msg", svr.dataOut().message());
            }
            return new RedirectPage(this, "TFrmBaseArea");
        }
    }

    /**
     * Builds the upload form; the same action also handles the template-download and import
     * buttons posted from it.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBaseArea", "全国地市区域维护");
        header.setPageTitle("导入资料");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The buttons are created without an owner and attached to the form afterwards.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        try {

            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBaseArea.importExcel");
            imp.init();
            // The buttons' data value "true" arrives in the head of imp.dataSet() under each
            // button id, selecting which action runs.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returning null after exportTemplate means no page is rendered for this request.
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // An empty data set means no file was uploaded, so only a prompt is shown.
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each uploaded entry is read into its own data set and imported separately;
                    // an exception stops the loop, so later entries are skipped.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one, e.g. getCol() 0 is reported as "第1列", while the
            // row is shown as given.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including the WorkingException from excelAppend, is shown as its
            // message inside the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one sheet's rows to importArea in a single call and reports success on the form.
     */
    private void excelAppend(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, WorkingException {
        DataSet dataIn = new DataSet();
        // The cursor is rewound before the fetch loop copies rows into dataIn.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }

        ServiceSign svr = TradeServices.ApiSalesArea.importArea.callLocal(this, dataIn);
        if (svr.isFail()) {
            // A failed import throws rather than writing the message, so importExcel's handler
            // displays it and stops processing.
            throw new WorkingException(svr.dataOut().message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
        // After a successful import this clears the per-corporation Redis record keyed with
        // "BaseArea.getBaseArea".
        new RedisRecord(new Object[]{BufferType.getUserForm, getCorpNo(), "BaseArea.getBaseArea"}).clear();

    }

    /**
     * Opens the column-layout editor for the list grid; the owner page name matches the key
     * execute uses when loading the layout.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("admin", "后台管理");
        page.addMenuPath("TFrmBaseArea", "全国地市区域维护");

        page.setOwnerPage("TFrmBaseArea");
        page.setAction("TFrmBaseArea.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Dispatches the requested function id through the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
