/*
 * Lets administrators list, add and edit system terms (名词) through remote admin services. execute
 * builds a VuiForm search bound to a per-user buffer, queries ApiDocWord.search and renders a grid
 * with a link per term to modify. append posts a new term to SvrDocWord.append, writes a success
 * message into the buffer modify opens, and redirects there with the new UID_. modify downloads
 * one term by id and saves it through SvrDocWord.modify. After each save a buffer "msg" is written
 * before redirecting, and the page it lands on shows that message once and then clears it.
 */
package site.obvoro.admin.doc;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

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
 * 目的：维护平台中系统名词
 */
@Component
@Webform(module = "McMenus", name = "系统名词维护", group = MenuGroupEnum.基本设置)
@Permission("platform.document.manage")
@Scope("prototype")
public class FrmDocWordManage extends CustomForm {

    /**
     * Searching and listing happen in one request; the grid is built from whatever the search
     * service returns.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统名词维护");
        // 工具栏下生成查询栏位按钮工能
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocWordManage.class.getSimpleName()})) {

            // The search panel reads and writes the same per-user buffer as this page, starts from
            // an empty DataRow, and uses a template id of the class name plus "_execute_search".
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // One block holds the search text field SearchText_ with the row limit MaxRecord_.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                    .maxRecord("MaxRecord_"));

            // The row limit defaults to 500 before loadConfig and readAll are applied to the
            // panel.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 调用服务
            ServiceSign svr = AdminServices.ApiDocWord.search.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // Column widths are relative: 1 for the row number, ID and operation, 4 for name and
            // 12 for description.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            it.setWidth(1);

            StringField col1 = new StringField(grid, "名词ID", "UID_", 1);
            StringField col2 = new StringField(grid, "名称", "name_", 4);
            // Only the first 100 characters of a description are printed; a 250-character text
            // shows 100, and a shorter or null value is passed to print unchanged.
            AbstractField col3 = new StringField(grid, "描述", "desc_", 12).createText((record, html) -> {
                String str = record.getString("desc_");

                if (str != null && str.length() > 100) {
                    str = str.substring(0, 100);
                }

                html.print(str);
            });

            OperaField opera = new OperaField(grid, "操作", 1);
            // Each row links to modify with id set to the row's UID_.
            opera.createUrl((record, url) ->
                    url.setSite("FrmDocWordManage.modify")
                            .putParam("id", record.getString("UID_")));

            // On a phone the grid is laid out in three lines: row number, ID and operation (with
            // an empty short name), then name, then description.
            if (page.isPhone()) {
                opera.setShortName("");
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            // 消息显示
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = page.getFooter();
            // The footer's "增加" button links to the append page.
            footer.addButton("增加", "FrmDocWordManage.append");
        }
        return page;
    }

    /**
     * 新增文档名词内容
     */
    public IPage append() {
        // A first request returns the empty form; a submitted one is saved and sent on to modify.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmJournalism_append.css");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增文档名词");
        UIHeader header = page.getHeader();
        header.setPageTitle("增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocWordManage.class.getSimpleName()})) {
            UIFormVertical form = page.createForm();
            new StringField(form, "名词名称", "name_");
            new TextAreaField(form, "名词描述", "desc_").setWordId(2);


            // 送出提交按钮
            UIFooter footer = page.getFooter();
            // The save button submits this form with 'append', so readAll below returns a value
            // only on that post.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", form.getId()));

            // 读取一次客户端输入的值
            String opera = form.readAll();
            // An empty value means nothing was submitted, so the blank form is returned.
            if (Utils.isEmpty(opera))
                return page;

            // 保存数据
            ServiceSign svr = AdminServices.SvrDocWord.append.callRemote(new CenterToken(this), form.current());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            // The key is the class simple name plus ".modify", the same buffer modify opens, so
            // modify shows "保存成功" after the redirect.
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), FrmDocWordManage.class.getSimpleName() + ".modify"})) {
                modifyBuff.setValue("msg", "保存成功");
            }
            // The new term's UID_ comes from the service reply and becomes the id modify downloads
            // by.
            return new RedirectPage(this, "FrmDocWordManage.modify")
                    .put("id", svr.dataOut().getString("UID_"));
        }
    }

    /**
     * 修改文档名词明细
     */
    public IPage modify() {
        // The term is downloaded by id before the form is built, and the same id is used again for
        // the save.
        UICustomPage page = new UICustomPage(this);

        page.addCssFile("css/FrmJournalism_append.css");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改文档名词");
        UIHeader header = page.getHeader();
        header.setPageTitle("修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocWordManage.class.getSimpleName() + ".modify"})) {

            String id = page.getValue(buff, "id");
            ServiceSign svr = AdminServices.SvrDocWord.download.callRemote(new CenterToken(this),
                    DataRow.of(new Object[]{"UID_", id}));

            // If the download fails, only its message is shown and no form is built.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = page.createForm();
            // Binding the form to the downloaded row makes every field start from the stored
            // values.
            form.setRecord(dataOut.current());
            new StringField(form, "名词ID", "UID_").setReadonly(true);
            // Name and description are required here, while append sets no such rule.
            new StringField(form, "名词名称", "name_").setRequired(true);
            new TextAreaField(form, "名词描述", "desc_").setRequired(true).setWordId(2);

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));

            // 读取一次客户端输入的值
            String opera = form.readAll();
            if (!Utils.isEmpty(opera)) {
                // UID_ is overwritten with the id this request loaded, so the term that gets
                // updated is the one that was downloaded, whatever the read-only field posts.
                form.current().setValue("UID_", id);
                ServiceSign modifySvr = AdminServices.SvrDocWord.modify.callRemote(new CenterToken(this),
                        form.current());
                if (modifySvr.isFail()) {
                    page.setMessage(modifySvr.dataOut().message());
                    return page;
                }
                buff.setValue("msg", "保存成功");
                // The redirect passes id again, so the reload downloads the same term and shows
                // the buffered message.
                return new RedirectPage(this, "FrmDocWordManage.modify")
                        .put("id", id);
            }

            // 消息显示
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Dispatches funcCode through the default handling of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
