/*
 * Builds the admin pages that list and edit system column definitions for custom tables. execute
 * loads the existing tables from a remote service and turns them into a table-name filter in a
 * search form. It then queries column definitions locally with the form's row and renders either a
 * phone card layout or a desktop grid, giving edit links only to rows whose Property_ is not 1.
 * modify looks up a column number through the per-user memory buffer, which both pages key by this
 * class's simple name. It loads that column into a form where only the field name is editable and
 * calls the modify service when the request carries an opera parameter.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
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
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup, so page state held on the
 * form is not shared between requests.
 */
@Webform(module = "it", name = "系统栏位设置", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-02")
public class FrmSalaryFuncColDefine extends CustomForm {


    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("系统栏位设置");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("必填栏位不可修改。");
        // 浏览记忆
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmSalaryFuncColDefine.class.getSimpleName());) {
            // 查找已存在的表
            ServiceSign tableResult = AdminServices.SvrSystemCustomField.getExistTable.callRemote(new CenterToken(this),
                    new DataRow());
            // The table list feeds the filter options, so a failed call ends the page before any
            // search form is built.
            if (tableResult.isFail()) {
                jspPage.setMessage(tableResult.dataOut().message());
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_"));

            // Phones keep the table filter hidden by default and use a separate template id, so
            // saved layout configuration is kept apart for phone and PC views.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // LinkedHashMap keeps the service's row order for the dropdown; a repeated TCode_
            // keeps its first position but takes the last name seen.
            Map<String, String> tCodeMap = new LinkedHashMap<>();
            DataSet dataOut = tableResult.dataOut();// 查出所有的表还有表名字
            while (dataOut.fetch()) {
                String tCode = dataOut.getString("TCode_");
                String tName = dataOut.getString("TName_");
                tCodeMap.put(tCode, tName);
            }

            search.addBlock(searchStyle.getString("表名称", "TCode_").toMap(tCodeMap)).display(display);
            // Configuration is loaded before readAll so that request values for the submit or
            // search actions are read into the row that is sent to the search service below.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The column search runs locally with the filled search row, while the table list
            // above came from a remote call carrying a CenterToken.
            ServiceSign svr = AdminServices.SvrSalaryFuncColDefine.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(svr.dataOut());
                chunk.strict(false);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("", "Col_"));

                // The lambda runs per rendered row and reads the dataset's current record. A
                // required column (Property_ 1) gets an inert javascript link, so it cannot be
                // opened for editing. A row with Property_ 0 and Col_ 5 links to
                // FrmSalaryFuncColDefine.modify with col set to 5.
                block1.slot2(style.getOpera(() -> {
                    int property = svr.dataOut().getInt("Property_");// 0选填 1必填 2自定义
                    if (property == 1)
                        return "javascript:void(0);";
                    return new UrlRecord().setSite("FrmSalaryFuncColDefine.modify").putParam("col",
                            svr.dataOut().getString("Col_")).getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowString2("表代码", "TCode_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("表名称", "TName_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style.getString2("栏位代码", "FCode_"));
                block4.slot1(style.getString2("栏位名称", "FName_"));
                // toList maps values by position, so 0, 1 and 2 show as the three labels in the
                // order given.
                block4.slot2(style.getNumber("属性", "Property_").toList("选填", "必填", "自定义"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                StringField col1 = new StringField(grid, "列号", "Col_", 3);
                col1.setShortName("");
                new StringField(grid, "表代码", "TCode_", 6);
                new StringField(grid, "表名称", "TName_", 6);
                new StringField(grid, "字段代码", "FCode_", 4);
                new StringField(grid, "字段名", "FName_", 4);
                RadioField col6 = new RadioField(grid, "属性", "Property_", 2);
                col6.add("选填", "必填", "自定义");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Mirrors the phone rule: Property_ 1 prints plain text, and any other value,
                // including 2, gets a link whose col parameter is this row's Col_.
                opera.createText((record, html) ->
                {
                    int property = record.getInt("Property_"); // 1:必填 2:自定义
                    if (property == 1)
                        html.print("<span>内容</span>");
                    else
                        html.print("<a href=\"FrmSalaryFuncColDefine.modify?col=%s\">内容</a>", record.getString("Col_"));
                });
            }

            // A message stored in the buffer is shown once and then blanked, so it does not
            // reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSalaryFuncColDefine", "系统栏位设置");
        header.setPageTitle("修改");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("栏位修改。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmSalaryFuncColDefine.class.getSimpleName());) {
            // An empty column number means there is nothing to edit, so the page stops with a
            // message asking to re-enter.
            String col = jspPage.getValue(buff, "col");
            if (Utils.isEmpty(col)) {
                jspPage.setMessage("列号不允许为空，请重新进入此页面！");
                return jspPage;
            }
            // Reuses the list search service filtered by Col_; the form below binds to the current
            // record of the result.
            ServiceSign svr = AdminServices.SvrSalaryFuncColDefine.search.callLocal(this,
                    DataRow.of("Col_", col));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();
            form.setRecord(svr.dataOut().current());
            StringField fdCol = new StringField(form, "列号", "Col_", 3);
            fdCol.setReadonly(true);
            StringField fdTCode = new StringField(form, "表代码", "TCode_", 6);
            fdTCode.setReadonly(true);
            StringField fdTName = new StringField(form, "表名称", "TName_", 6);
            fdTName.setReadonly(true);
            StringField fdFCode = new StringField(form, "字段代码", "FCode_", 4);
            fdFCode.setReadonly(true);
            // FName_ is the only field left writable; every other field is set read-only.
            new StringField(form, "字段名", "FName_", 4);

            OptionField fdProperty = new OptionField(form, "属性", "Property_", 2);
            fdProperty.put("0", "选填");
            fdProperty.put("1", "必填");
            fdProperty.put("2", "自定义");
            // Property_ is locked here, which keeps a column's required, optional or custom status
            // from being changed through this page.
            fdProperty.setReadonly(true);

            // readAll overlays submitted request values on the loaded record, so form.current()
            // carries the edited field name along with the unchanged loaded values.
            form.readAll();

            // 保存修改
            UIFooter footer = jspPage.getFooter();
            // The save button submits this form with 'modify'; the save branch below runs only
            // when the request has a non-empty opera parameter, so a first visit just displays the
            // record.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String opera = getRequest().getParameter("opera");
            if (!Utils.isEmpty(opera)) {
                // Sends the whole current record, with its read-only values and the edited name,
                // to the modify service; the result message replaces the page message either way.
                ServiceSign modifyResult = AdminServices.SvrSalaryFuncColDefine.modify.callLocal(this, form.current());
                if (modifyResult.isFail()) {
                    jspPage.setMessage(modifyResult.dataOut().message());
                } else {
                    jspPage.setMessage("修改成功！");
                }
            }
        }
        return jspPage;
    }

    /**
     * Dispatch by function id is delegated to the base form's default handling, which is how
     * execute and modify are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
