/*
 * Administers module operating manuals, each identified by a module and a data type. execute
 * builds a search form with a keyword and a data-type choice, sends its row to the remote manual
 * search service, and lists the results in a grid. Each grid row links to the TFrmModuleManualShow
 * preview in a new window and to details for editing. details loads the entity locally through
 * EntityQuery and shows an edit form. On a post with opera=modify it sends the fields to the
 * remote modify service, stores a success msg in the buffer and redirects back to itself. Buffers
 * are keyed by user code and entry name, which carries the key pair and the one-time message
 * across that redirect.
 */
package site.obvoro.admin.options;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.ModulEmanualEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 模块操作说明管理
 */
@Webform(module = "McMenus", name = "模块操作说明", group = MenuGroupEnum.基本设置)
@Submenu(order = 10, parent = "FrmModuleManage", subname = "操作说明")
@Permission("base.account.manage")
@Component
@Scope("prototype")
public class TFrmModuleManual extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // Keyed by user code and entry name, separate from the details buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmModuleManual")) {

            var search = new VuiForm(jspPage.getContent());
            // Starts from an empty DataRow; after readAll that row holds SearchText_ and DataType_
            // and is sent unchanged to the search service.
            search.action("TFrmModuleManual").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Non-phone clients switch to the _pc template id, so phone and desktop keep separate
            // search form layouts.
            if (!this.isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

            // 初始化所有组件
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .title("请输入搜索关键字")
                    .autofocus(true));

            // The empty key labelled 全部 comes first, ahead of the manual types from TypeSet.
            search.addBlock(formStyle.getString("数据类型", "DataType_")
                    .toMap("", "全部").toMap(TypeSet.getManualDataType()));

            search.loadConfig(this);

            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = AdminServices.SvrModuleManual.search
                    .callRemote(new CenterToken(this), search.dataRow());

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);

            var col1 = new StringField(grid, "模块名称", "ModuleName_", 20);

            var col2 = new StringField(grid, "标题", "Title_", 20);

            var col3 = new StringField(grid, "类型", "DataType_", 3).setAlign("center");
            // Shows the label for the stored DataType_ code, looked up in the same map that fills
            // the search choice.
            col3.createText((record, html) -> {
                html.println(TypeSet.getManualDataType().get(record.getString("DataType_")));
            });

            var show = new OperaField(grid, "预览", 4);
            show.setName("操作");
            show.setValue("预览");
            // Preview passes moduleId and DataType, the key pair TFrmModuleManualShow looks up,
            // and opens in a new window.
            show.createUrl((record, url) -> {
                url.setSite("TFrmModuleManualShow");
                url.putParam("moduleId", record.getString("ModuleID_"));
                url.putParam("DataType", record.getString("DataType_"));
                url.setTarget("_blank");
            });

            var modify = new OperaField(grid);
            modify.setValue("修改");
            // The edit link goes to details in the same window with the same key pair.
            modify.createUrl((record, url) -> {
                url.setSite("TFrmModuleManual.details");
                url.putParam("moduleId", record.getString("ModuleID_"));
                url.putParam("DataType", record.getString("DataType_"));
            });

            // Only phones regroup the columns into three lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(show, modify).setTable(true);
            }

            // Shows and clears a message left in this entry's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits one manual entry identified by the pair moduleId and DataType; a missing entry shows an
     * empty form, and saving it writes the module's first manual.
     */
    public IPage details() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("模块操作说明详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("模块操作说明详细内容维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmModuleManual.details")) {
            String moduleId = jspPage.getValue(buff, "moduleId");
            String dataType = jspPage.getValue(buff, "DataType");
            // Key arguments go moduleId first, then DataType.
            ModulEmanualEntity entity = EntityQuery.findOne(this, ModulEmanualEntity.class, moduleId, dataType)
                    .orElseGet(ModulEmanualEntity::new);

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmModuleManual.details");
            // The id form2 is the one the Save button's submitForm call targets.
            form.setId("form2");

            // 业务赋值
            form.current()
                    .setValue("Title_", entity.getTitle_())
                    .setValue("Value_", entity.getValue_())
                    .setValue("Remark_", entity.getRemark_());

            new StringField(form, "标题", "Title_")
                    .setPlaceholder("请输入模块操作说明标题");

            new TextAreaField(form, "内容", "Value_")
                    .setPlaceholder("请输入模块操作说明内容");

            new StringField(form, "备注", "Remark_");

            // The button submits form2 with modify, the opera value checked below.
            jspPage.getFooter().addButton("保存",
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            // opera is read from the raw request, not the buffer, so only an actual Save post
            // writes; the redirected reload just renders.
            String opera = getRequest().getParameter("opera");
            if ("modify".equals(opera)) {
                // Title_, Value_ and Remark_ come from the submitted form, and the key pair is the
                // one used for the lookup above.
                var headIn = new DataRow();
                headIn.setValue("ModuleID_", moduleId);
                headIn.setValue("DataType_", dataType);
                headIn.setValue("Title_", jspPage.getValue(buff, "Title_"));
                headIn.setValue("Value_", jspPage.getValue(buff, "Value_"));
                headIn.setValue("Remark_", jspPage.getValue(buff, "Remark_"));

                ServiceSign svr = AdminServices.SvrModuleManual.modify.callRemote(new CenterToken(this), headIn);
                // On failure the page stays without redirecting and shows the service message.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "修改成功");

                // The success text waits in the buffer, and the redirect URL carries no
                // parameters; the reloaded details page shows the text once through the msg check
                // below, then clears it.
                return new RedirectPage(this, "TFrmModuleManual.details");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String s) throws Exception {
        // Hands the requested entry name, such as details, to callDefault.
        return super.callDefault(s);
    }
}
