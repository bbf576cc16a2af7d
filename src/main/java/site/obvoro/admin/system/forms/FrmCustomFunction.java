/*
 * Maintains records of custom functions registered per company (company, menu, description,
 * remark) through the remote SvrCustomFunction service. execute searches and lists the records.
 * append and modify each render a vertical form that posts back to the same entry, and delete
 * removes a record and then redirects. importExcel and importExecute load spreadsheet rows by
 * calling the service's append once per row. Search, modify and delete share a per-user
 * MemoryBuffer keyed "FrmCustomFunction", whose "msg" value carries a status message across a
 * redirect: delete writes it, and execute or modify shows it once and then blanks it.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring's prototype scope creates a new instance each time the bean is requested, so request
 * state kept on the form is not shared between uses.
 */
@Webform(module = "McMenus", name = "客制化菜单登记", group = MenuGroupEnum.管理报表)
@Permission("service.data.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-10")
public class FrmCustomFunction extends CustomForm implements IimportExcel {

    /**
     * Builds the search form, asks the service for matching records, and renders them as cards on
     * phones or as a two-line grid on other clients.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 使用说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("登记每个公司别客制化功能");
        // 按钮菜单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("导入客制化菜单登记").setSite("FrmCustomFunction.importExcel");
        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmCustomFunction.append");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustomFunction")) {
            // 生成查询窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmCustomFunction");
            DataRow row = new DataRow();
            search.dataRow(row);
            // 由不同终端实现的模板
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText_").maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString("公司别", "CustomCorpNo_")).display(display);
            // The 500-record default is placed in the row before loadConfig and readAll run, so
            // those later steps decide the value finally sent to the search service.
            row.setValue("MaxRecord_", 500);
            // 读取查询条件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 开始搜索符合要求的项次
            ServiceSign svr = AdminServices.SvrCustomFunction.search.callRemote(new CenterToken(this),
                    search.dataRow());
            // A failed search returns at once with the service message, which also skips showing
            // any message waiting in the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 手机端显示
            if (getClient().isPhone()) {
                // The phone layout places the row number, short name and an edit link on one line,
                // then company and menu, then the description; the link lambda reads Code_ from
                // dataOut's current record.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 默认显示标题
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("企业简称", "ShortName_").hideTitle(true));
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCustomFunction.modify");
                    url.putParam("Code_", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getRowString2("公司别", "CustomCorpNo_"));
                block.slot1(chunkStyle.getRowString2("所属菜单", "Menu_"));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("功能描述", "Content_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "公司别", "CustomCorpNo_", 4);
                StringField colShortName = new StringField(grid, "企业简称", "ShortName_", 4);
                colShortName.setShortName("");
                new StringField(grid, "所属菜单", "Menu_", 4);
                new StringField(grid, "功能描述", "Content_", 4);
                // 第一行备注信息
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                // The remark link toggles that record's second line by id: for record number 3 the
                // href is javascript:displaySwitchID('tr3_1').
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 隐藏行
                new StringField(grid.getLine(1), "", "") //
                        .createText((dataSet, it) -> {
                        });
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // The last column links each row to modify and passes its Code_, which modify uses
                // to reload the record.
                OperaField opera = new OperaField(grid);
                opera.setShortName("").createUrl((ds, record) -> {
                    record.setSite("FrmCustomFunction.modify");
                    record.putParam("Code_", ds.getString("Code_"));
                });

            }

            // Shows a message left in the buffer (for example by a successful delete) once, then
            // blanks it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 增加
    public IPage append() {
        // Shows an empty entry form; the request counts as a save only when its opera parameter
        // equals "append", which the save button's submitForm call supplies.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCustomFunction", "客制化功能登记");
        header.setPageTitle("新增客制化功能");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增客制化功能");

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmCustomFunction.append");

        new StringField(form, "公司别", "CustomCorpNo_").setRequired(true).setShowStar(true);
        new StringField(form, "所属菜单", "Menu_").setRequired(true).setShowStar(true);
        new TextAreaField(form, "功能描述", "Content_").setRequired(true).setShowStar(true);
        new TextAreaField(form, "备注", "Remark_");
        // readAll fills the fields from the request, so form.current() holds the posted values
        // when they are sent to the service.
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        String submit = getRequest().getParameter("opera");
        if ("append".equals(submit)) {

            // 调用BP服务插入记录数据库
            ServiceSign svr = AdminServices.SvrCustomFunction.append.callRemote(new CenterToken(this),
                    form.current());
            // The page is returned in both cases: a failure shows the service message, and a
            // success only sets a message without redirecting.
            if (svr.isFail())
                jspPage.setMessage(svr.dataOut().message());
            else
                jspPage.setMessage("保存成功！");
        }
        return jspPage;
    }

    // 修改
    public IPage modify() {
        // Loads one record by sending only Code_ to the search service, fills the edit form with
        // it, and on a post with opera "modify" sends the form row to the service's modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustomFunction")) {
            UICustomPage jspPage = new UICustomPage(this);
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmCustomFunction", "客制化功能登记");
            header.setPageTitle("修改客制化功能");

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmCustomFunction.modify");

            // 通过Code_读取相应的数据
            String code = getRequest().getParameter("Code_");
            ServiceSign svr = AdminServices.SvrCustomFunction.search.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code));
            // If the record cannot be loaded, the page returns with the error before any field or
            // button is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 通过svr.dataOut()读取出来的内容的回显部分要显示在表头部分：更新人员、更新时间等等
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            // The audit lines read the loaded record's update and creation user and time from
            // dataOut's current row.
            section.addLine("更新人员：%s", dataOut.getString("UpdateUser_"));
            section.addLine("更新时间：%s", dataOut.getString("UpdateDate_"));
            section.addLine("建档人员：%s", dataOut.getString("AppUser_"));
            section.addLine("建档时间：%s", dataOut.getString("AppDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The delete link carries the loaded record's Code_ so delete can find it again.
            UIUrl url = section2.addUrl().setName("删除记录").setSite("FrmCustomFunction.delete");
            url.putParam("Code_", dataOut.getString("Code_"));
            // The stored values are copied in before the fields are declared and before readAll,
            // so readAll, running last, decides what the fields hold on a save.
            form.current().copyValues(dataOut.current());
            // 隐藏的Code_字段，值取自请求参数
            new StringField(form, "Code_", "Code_").setHidden(true);
            // After the copy, Code_ is set again from the request, so the key sent to modify is
            // the one the request carried.
            form.current().setValue("Code_", code);

            new StringField(form, "公司别", "CustomCorpNo_").setRequired(true).setShowStar(true);
            new StringField(form, "所属菜单", "Menu_").setRequired(true).setShowStar(true);
            new TextAreaField(form, "功能描述", "Content_").setRequired(true).setShowStar(true);
            new TextAreaField(form, "备注", "Remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // 调用BP服务更新记录数据库
                ServiceSign sign = AdminServices.SvrCustomFunction.modify.callRemote(new CenterToken(this),
                        form.current());
                if (sign.isFail())
                    jspPage.setMessage(sign.dataOut().message());
                else
                    jspPage.setMessage("保存成功！");
            }
            // A message left by a failed delete, which redirects here, replaces any message set
            // above and is then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 删除
    public IPage delete() {
        // Deletes by the Code_ parameter and writes the outcome to the buffer before redirecting,
        // since the redirect is a new request: a failure goes back to modify with the same Code_,
        // and a success goes to the list, where execute shows and clears the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustomFunction")) {
            String Code = getRequest().getParameter("Code_");
            // 调用BP服务删除记录数据库
            ServiceSign svr = AdminServices.SvrCustomFunction.delete.callRemote(new CenterToken(this),
                    DataRow.of("Code_", Code));
            // 删除不成功
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCustomFunction.modify").put("Code_", Code);
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmCustomFunction");
        }
    }

    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // The import page is tied to this form's id and the "importExcel" function, and each
        // addColumn pairs a field name with the spreadsheet column title that fills it.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");

        page.addColumn("CustomCorpNo_", "客制化公司别");
        page.addColumn("Menu_", "所属菜单");
        page.addColumn("Content_", "客制化功能描述");
        page.addColumn("Remark_", "备注");
        return page.show();
    }

    /**
     * No preparation is needed before an import starts.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            ServiceSign sign = AdminServices.SvrCustomFunction.append.callRemote(new CenterToken(handle), current);
            if (sign.isFail()) {
                throw new WorkingException(sign.dataOut().message());
            }
            return ImportResult.succeed(sign.dataOut().head().getInt("UID_"), "导入成功", new Object[0]);
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage(), new Object[0]);
        }
    }

    /**
     * Nothing is done after the import finishes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception {
    }

}
