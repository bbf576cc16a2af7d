/*
 * Lists system custom field definitions fetched from a remote admin service and lets the user
 * delete them by column number or import the fields of a table by ticking rows. execute shows the
 * list, filtered by a table chosen from the tables the service reports. append queries the fields
 * of one table code and renders checkboxes. delete and selectImport call the service, write a
 * result message into a per-user memory buffer and redirect. The list and append pages read that
 * "msg" entry, show it and blank it, so each message is displayed once after the redirect.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the page under module "it" with the "base.account.manage" permission; prototype scope
 * makes the Spring container create a new instance on each lookup, so per-request state such as
 * the request and client is not shared.
 */
@Webform(module = "it", name = "系统字段定义维护", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-02")
public class FrmSystemCustomField extends CustomForm {

    /**
     * Builds the list page: a search form whose table dropdown comes from getExistTable, then the
     * search result as cards on phones or a grid elsewhere.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("系统字段定义维护");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("系统字段定义维护");
        // The buffer key is the user code plus "FrmSystemCustomField", the same key all four
        // handlers use, which is how messages written by delete and selectImport reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSystemCustomField"})) {

            ServiceSign existTable = AdminServices.SvrSystemCustomField.getExistTable
                    .callRemote(new CenterToken(this));
            // If the table list cannot be loaded, the page returns with only the service message
            // and no search form or list.
            if (existTable.isFail()) {
                jspPage.setMessage(existTable.dataOut().message());
                return jspPage;
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton().field("Search_"));
            // Phones get the table field hidden by default and the plain template; other clients
            // get the "选择显示" display mode and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // LinkedHashMap keeps the service's row order in the dropdown; a repeated TCode_ keeps
            // its first position but takes the later TName_.
            Map<String, String> tCodeMap = new LinkedHashMap<>();
            DataSet dataOut = existTable.dataOut();
            while (dataOut.fetch()) {
                tCodeMap.put(dataOut.getString("TCode_"), dataOut.getString("TName_"));
            }
            search.addBlock(searchStyle.getString("表名称", "TCode_").toMap(tCodeMap))
                    .display(display);
            // readAll fills search.dataRow() from the submitted "search" values, and that row is
            // sent unchanged as the filter for the search service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            ServiceSign svr = AdminServices.SvrSystemCustomField.search.callRemote(
                    new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmSystemCustomField.append");

            // Unlike the check above, this branch uses getClient().isPhone() to choose cards over
            // the grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(svr.dataOut());
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("", "Col_"));
                // The lambda reads the current row of svr.dataOut() when it is rendered, so the
                // delete link carries the Col_ of the card being drawn as the chunk walks that
                // same DataSet.
                block1.slot2(chunkStyle.getCustomString("", "", () -> {
                    UIUrl url = new UIUrl().setText("删除");
                    url.setSite("FrmSystemCustomField.delete");
                    url.putParam("col", svr.dataOut().getString("Col_"));
                    return url.toString();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowString2("表代码", "TCode_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("表名称", "TName_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style.getString2("栏位代码", "FCode_"));
                block4.slot1(style.getString2("栏位名称", "FName_"));
                // Property_ is shown through the three labels 选填, 必填 and 自定义, matching the radio
                // labels used in the grid and on the append page.
                block4.slot2(
                        style.getNumber("属性", "Property_").toList("选填", "必填", "自定义"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                StringField col1 = new StringField(grid, "列号", "Col_", 2);
                col1.setShortName("");
                new StringField(grid, "表代码", "TCode_", 3);
                new StringField(grid, "表名称", "TName_", 3);
                new StringField(grid, "栏位代码", "FCode_", 4);
                new StringField(grid, "栏位名称", "FName_", 4);
                RadioField col6 = new RadioField(grid, "属性", "Property_", 2);
                col6.add("选填", "必填", "自定义");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("删除");
                // Each grid row gets a delete link whose "col" parameter is that row's Col_, the
                // key delete sends to the service.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmSystemCustomField.delete");
                    url.putParam("col", ds.getString("Col_"));
                });
            }
            // Shows a pending message once and blanks it in the buffer, so a later visit does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes one definition by its column number and returns to the list, leaving the outcome in
     * the buffer for execute to show.
     */
    public IPage delete() {
        String col = getRequest().getParameter("col");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSystemCustomField"})) {
            // A missing or empty "col" stores a generic error and redirects without calling the
            // service.
            if (Utils.isEmpty(col)) {
                buff.setValue("msg", "出错了，请稍后重试！");
                return new RedirectPage(this,"FrmSystemCustomField");
            }
            ServiceSign svr = AdminServices.SvrSystemCustomField.delete.callRemote(
                    new CenterToken(this), DataRow.of("Col_", col));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this,"FrmSystemCustomField");
    }

    /**
     * Import page: the user enters a table code, queries its fields, ticks rows and submits form2
     * to selectImport.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSystemCustomField", "系统字段定义维护");
        header.setPageTitle("增加");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("已导入的栏位不会再显示！");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSystemCustomField"})) {

            jspPage.addScriptCode(html -> {
                html.print("blockCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdTCode = new StringField(search, "表代码", "TCode_");
            fdTCode.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // A non-null button here is treated as a submitted query; otherwise the page renders
            // with an empty grid.
            ButtonField readAll = search.readAll();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");

            // Starts as an empty DataSet so the grid has no rows and the import button below stays
            // hidden until a query succeeds.
            DataSet dataOut = new DataSet();
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value joins field code, field name and property with "~", for example
            // "Qty_~数量~1", which selectImport splits back into FCode_, FName_ and Property_.
            select.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s~%s~%s\"/>",
                        record.getString("FCode_"), record.getString("FName_"),
                        record.getString("Property_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "表代码", "TCode_", 4);
            StringField col2 = new StringField(grid, "表名称", "TName_", 4);
            col2.setShortName("");
            StringField col3 = new StringField(grid, "栏位代码", "FCode_", 4);
            StringField col4 = new StringField(grid, "栏位名称", "FName_", 4);
            RadioField col5 = new RadioField(grid, "属性", "Property_", 2);
            col5.add("选填", "必填", "自定义");

            if (readAll != null) {
                // An empty table code stops before the remote call and shows a message instead.
                if (Utils.isEmpty(fdTCode.getString())) {
                    jspPage.setMessage("表代码不允许为空！");
                    return jspPage;
                }
                ServiceSign svr = AdminServices.SvrSystemCustomField.getFields
                        .callRemote(new CenterToken(this), search.current());
                // Any failure of getFields is reported as a wrong or missing table code, whatever
                // the service message was.
                if (svr.isFail()) {
                    jspPage.setMessage("您输入的表代码错误或不存在！");
                    return jspPage;
                }
                dataOut = svr.dataOut();
                grid.setDataSet(dataOut);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.getOperation().getCheckAll().setCaption("全选");
            // The import button appears only when the query returned rows; the script call submits
            // form2 to selectImport with the value from col1 as its second argument.
            if (!dataOut.eof()) {
                footer.addButton("导入", String.format(
                        "javascript:submitForm('form2','%s','FrmSystemCustomField.selectImport')",
                        col1.getString()));
            }

            // On phones the grid columns are regrouped into three lines: sequence with table name
            // and code, field code and name, then property.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one DataSet for the import service: the table code in the head and one record per
     * ticked checkbox, then redirects back to the append page with the outcome in the buffer.
     */
    public IPage selectImport() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        // The table code arrives in the "opera" parameter, filled by the submitForm call on the
        // append page.
        String tCode = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSystemCustomField"})) {

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TCode_", tCode);

            // nothing checked: no parameter values are sent
            if (checkBox == null)
                checkBox = new String[0];
            for (String check : checkBox) {
                // split("~") on "Qty_~数量~1" yields three parts, taken in order as field code,
                // field name and property.
                String[] parts = check.split("~");
                String fCode = parts[0];
                String fName = parts[1];
                String property = parts[2];
                dataIn.append();
                dataIn.setValue("FCode_", fCode);
                dataIn.setValue("FName_", fName);
                dataIn.setValue("Property_", property);
            }
            // With no boxes ticked the service still receives the head with TCode_ and no records.
            ServiceSign svr = AdminServices.SvrSystemCustomField.selectImport
                    .callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "导入成功！");
            }
        }
        return new RedirectPage(this, "FrmSystemCustomField.append");
    }

    /**
     * Every function id is passed to the base class's default dispatch, which reaches execute,
     * delete, append and selectImport.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
