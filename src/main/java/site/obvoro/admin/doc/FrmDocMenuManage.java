/*
 * Lets administrators search, bulk-edit, add and edit menu and module documentation records, all
 * held behind the remote SvrDocMenu admin services. execute builds a search panel, calls search
 * and shows the rows in an editable grid, whose whole dataset goes back to batchSave when the grid
 * form is posted. append sends a new record to the append service, stores a success message in the
 * buffer that modify opens, then redirects to modify with code, it and corpNo. modify downloads
 * one record by those three keys and saves it through the modify service. Each save path writes
 * "msg" into a per-user memory buffer before redirecting, and the page it lands on shows that
 * message once and then clears it.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.doc.entity.DocMenuEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 目的：维护平台中菜单与模组文档
 */
@Description("维护平台中菜单与模组文档")
@Component
@Webform(module = "McMenus", name = "系统文档维护", group = MenuGroupEnum.日常操作)
@Permission("platform.document.manage")
@Scope("prototype")
public class FrmDocMenuManage extends CustomForm {

    /**
     * The search always runs before the save check, so the grid's dataset already holds the search
     * result when gatherRequest is evaluated, and that same dataset is what batchSave receives.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询条件可同时根据帐套、标题、内容进行查询");

        // 工具栏下生成查询栏位按钮工能
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocMenuManage.class.getSimpleName()})) {
            // An incoming "code" request parameter pre-fills the code field; form.readAll() runs
            // later and reads the client's submitted values into the form.
            String code = this.getRequest().getParameter("code");
            UIFormHorizontal form = page.createSearch(buff);
            // 增加查询栏位面板
            new StringField(form, "查询条件", "SearchText_");

            new StringField(form, "代码", "code_");
            form.current().setValue("code_", code);
            new StringField(form, "名称", "name_");
            // "all" and "-1" come first, then one option per DocMenuStatus value; the default set
            // just below is "-1", the valid-data choice.
            new OptionField(form, "状态", "status_", 2)
                    .put("all", "全部")
                    .put("-1", "有效数据")
                    .copyValues(DocMenuEntity.DocMenuStatus.values());
            form.current().setValue("status_", "-1");

            new StringField(form, "载入笔数", "MaxRecord_");
            // Defaults the row limit sent to the search service to 500.
            form.current().setValue("MaxRecord_", 500);
            // For both public flags the empty value means "全部", so that flag does not narrow the
            // search.
            new OptionField(form, "是否允许公开", "allow_public_", 2)
                    .put("", "全部")
                    .put("true", "√")
                    .put("false", "×");
            new OptionField(form, "公开文档", "public_", 2)
                    .put("", "全部")
                    .put("true", "√")
                    .put("false", "×");
            // The query button posts opera=search from the search panel.
            new ButtonField(form.getButtons(), "查询", "opera", "search");
            // 读取一次客户端输入的值
            form.readAll();

            // The whole current row of the search panel, holding every search field above, goes to
            // the service as its input, with a CenterToken built from this form.
            ServiceSign svr = AdminServices.SvrDocMenu.search.callRemote(new CenterToken(this), form.current());
            // On failure only the service message is shown, and no grid or save form is built.
            if (svr.isFail())
                return page.setMessage(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            // 将数据显示在 UIDataStyle 风格数据表格
            UIDataStyle dataStyle = new UIDataStyle()
                    .setDataSet(dataOut);

            // 序号
            dataStyle.addFieldIt();

            // sort_ and title_ are marked editable, so these are the grid columns a user changes
            // before posting "保存".
            dataStyle.addField("sort_").setName("目录排序").setReadonly(false);
            dataStyle.addField("name_").setName("菜单名称");


            // Stored status values are shown through the DocMenuStatus enum's texts.
            dataStyle.addField("status_").setName("文档状态")
                    .onGetText(dataStyle.getEnum(DocMenuEntity.DocMenuStatus.class));
            dataStyle.addField("title_").setName("文档标题").setReadonly(false);
            // Both public flags display as √ for true and × for false.
            dataStyle.addField("allow_public_").setName("是否允许公开")
                    .onGetText(e -> e.getBoolean() ? "√" : "×");
            dataStyle.addField("public_").setName("公开文档")
                    .onGetText(e -> e.getBoolean() ? "√" : "×");
            dataStyle.addField("update_time_").setName("更新时间");
            // Each row gets a "内容" link to modify carrying the row's corp_no_, code_ and it_ as
            // corpNo, code and it, the three keys modify downloads the record by.
            dataStyle.addField("opera").setName("操作")
                    .onGetText(data -> {
                        String url = UrlRecord.builder("FrmDocMenuManage.modify")
                                .put("corpNo", data.source().getString("corp_no_"))
                                .put("code", data.source().getString("code_"))
                                .put("it", data.source().getString("it_"))
                                .build().getUrl();
                        return UIUrl.html(url, "内容");
                    });

            UIForm uiForm = new UIForm(page.getContent());
            new UIGridView(uiForm).setDataStyle(dataStyle);
            // The submit button's id "form2" is the name that gatherRequest checks on the next
            // line.
            uiForm.addSubmit("保存").setId("form2");
            // A count above zero means the grid was posted; on success the message is stored and
            // the redirect reloads this page, where the block below shows the message.
            if (uiForm.gatherRequest("form2") > 0) {
                ServiceSign batchSvr = AdminServices.SvrDocMenu.batchSave.callRemote(new CenterToken(this),
                        dataStyle.dataSet());
                if (batchSvr.isFail())
                    return page.setMessage(batchSvr.dataOut().message());
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, FrmDocMenuManage.class.getSimpleName());
            }

            // 消息显示
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = page.getFooter();
            // The footer's "增加" button links to the append page.
            footer.addButton("增加", "FrmDocMenuManage.append");
        }
        return page;
    }

    /**
     * 新增文档明细内容
     */
    public IPage append() {
        // A first request (nothing submitted) shows an empty form; a submitted one is saved and
        // sent on to modify.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmJournalism_append.css");
        // 设置数据呈现行样式
        String script = "$(function () {\n" +
                "    let arr = $('input[type=checkbox]').parent();\n" +
                "    Array.from(arr).forEach(item=>{$(item).css('flex-direction', 'row').css('align-items', 'center')});\n" +
                "});";
        page.addScriptCode(html -> html.print(script));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("新增文档");
        UIHeader header = page.getHeader();
        header.setPageTitle("增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocMenuManage.class.getSimpleName()})) {
            UIFormVertical form = page.createForm();

            new StringField(form, "代码", "code_");
            new StringField(form, "文档标题", "title_");
            new TextAreaField(form, "文档内容", "content_")
                    .setRows(10);
            new StringField(form, "排序", "sort_");
            // A new document starts with sort order 5 and with allow_public_ set to true.
            form.current().setValue("sort_", 5);
            new OptionField(form, "当前状态", "status_").copyValues(DocMenuEntity.DocMenuStatus.values());
            new BooleanField(form, "是否允许公开", "allow_public_");
            form.current().setValue("allow_public_", true);
            new BooleanField(form, "公开文档", "public_");

            // 生成保存按钮
            UIFooter footer = page.getFooter();
            // The save button submits this form with 'append', so form.readAll() below has a value
            // only on that post.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", form.getId()));

            // 读取一次客户端输入的值
            String opera = form.readAll();
            // An empty value from readAll means nothing was submitted, so the blank form is
            // returned.
            if (Utils.isEmpty(opera))
                return page;

            // 保存数据
            ServiceSign svr = AdminServices.SvrDocMenu.append.callRemote(new CenterToken(this), form.current());
            if (svr.isFail())
                return page.setMessage(svr.dataOut().message());

            // The key "FrmDocMenuManage.modify" equals the class simple name plus ".modify", the
            // buffer modify opens, so modify shows "保存成功" after the redirect.
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "FrmDocMenuManage.modify"})) {
                modifyBuff.setValue("msg", "保存成功");
            }
            // code comes from the submitted form, while it and corpNo come from the append
            // service's reply, since the form has no fields for those two.
            return new RedirectPage(this, "FrmDocMenuManage.modify")
                    .put("code", form.current().getString("code_"))
                    .put("it", svr.dataOut().getString("it_"))
                    .put("corpNo", svr.dataOut().getString("corp_no_"));

        }
    }

    /**
     * 修改文档明细
     */
    public IPage modify() {

        // The record is downloaded by corpNo, code and it before the form is built, so both the
        // first view and the save work on that stored row.
        UICustomPage page = new UICustomPage(this);

        page.addCssFile("css/FrmJournalism_append.css");

        // 设置数据呈现行样式
        String script = "$(function () {\n" +
                "    // 解决复选框样式问题\n" +
                "    let arr = $('input[type=checkbox]').parent();\n" +
                "    Array.from(arr).forEach(item=>{$(item).css('flex-direction', 'row').css('align-items', 'center')});\n" +
                "});";
        page.addScriptCode(html -> html.print(script));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改文档");
        UIHeader header = page.getHeader();
        header.setPageTitle("修改");

        // This buffer key is the one append writes its success message into.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), FrmDocMenuManage.class.getSimpleName() + ".modify"})) {

            // The save redirect at the end adds no parameters, so on that reload the three keys
            // are read through page.getValue with this buffer.
            String corpNo = page.getValue(buff, "corpNo");
            String code = page.getValue(buff, "code");
            String it = page.getValue(buff, "it");
            ServiceSign svr = AdminServices.SvrDocMenu.download.callRemote(new CenterToken(this),
                    DataRow.of(new Object[]{"corp_no_", corpNo, "code_", code, "it_", it}));

            // If the download fails, only its message is shown and no form is built.
            if (svr.isFail())
                return page.setMessage(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = page.createForm();
            // Binding the form to the downloaded row makes every field start from the stored
            // values.
            form.setRecord(dataOut.current());

            // code is shown but read-only, because it is one of the keys the record was loaded by.
            new StringField(form, "代码", "code_").setReadonly(true);
            new StringField(form, "文档标题", "title_");
            new TextAreaField(form, "文档内容", "content_")
                    .setRows(10);
            new StringField(form, "排序", "sort_");
            new OptionField(form, "当前状态", "status_").copyValues(DocMenuEntity.DocMenuStatus.values());
            // The locks use the stored flags, not the submitted ones: public_=true locks
            // allow_public_, and allow_public_=false locks public_. With allow true and public
            // false, both stay editable.
            new BooleanField(form, "是否允许公开", "allow_public_").setReadonly(dataOut.getBoolean("public_"));
            new BooleanField(form, "公开文档", "public_").setReadonly(!dataOut.getBoolean("allow_public_"));

            // 生成保存按钮
            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));

            // 读取一次客户端输入的值
            String opera = form.readAll();
            // A non-empty value from readAll means the save button posted the form; form.current()
            // then goes to the modify service.
            if (!Utils.isEmpty(opera)) {
                ServiceSign modifySvr = AdminServices.SvrDocMenu.modify.callRemote(new CenterToken(this),
                        form.current());
                if (modifySvr.isFail())
                    return page.setMessage(modifySvr.dataOut().message());
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, FrmDocMenuManage.class.getSimpleName() + ".modify");
            }

            // 消息显示
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Dispatches funcCode through the default handling of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
