/*
 * Manages customer-service staff records through a remote admin service: a searchable list, an add
 * form, an edit form and a delete action. The pages share state through per-user MemoryBuffers.
 * One buffer is keyed by user code and class name and carries a one-time message back to the list.
 * A second is keyed with a ".modify" suffix and holds the selected code, machine code and a
 * message for the edit page. append stores the keys there before redirecting to modify, and delete
 * reads them back from there, so delete depends on an earlier append or modify having filled them.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new form instance per lookup, so per-request fields in the
 * base form are not shared between requests.
 */
@Webform(module = "my", name = "客服人员设置", group = MenuGroupEnum.基本设置)
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-07")
public class TFrmCusService extends CustomForm {

    @Override
    public IPage execute() {
        // Builds the list page: a search box, a remote search, then either a phone card layout or
        // a desktop grid, and finally any pending message left by another action.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客服人员维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmCusService.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接可修改客服资料。");

        // Same key as buff1 in delete, which is how a delete result message reaches this page;
        // try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmCusService.class.getSimpleName()})) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmCusService.class.getSimpleName());
            search.buffer(buff);
            search.strict(false);
            // Template id is unique to this form's search so loadConfig picks the layout
            // configuration for this form only.
            search.templateId(getClass().getSimpleName() + "_execute_search");
            search.dataRow(new DataRow());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText").autofocus(true));
            search.loadConfig(this);

            // Fills the empty search row from the request; that row is passed unchanged as the
            // search service's input.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = AdminServices.SvrCustomerService.search.callRemote(new CenterToken(this), search.dataRow());
            // On failure the page returns without a list, and any pending buffer message is left
            // in place for a later successful load.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients get stacked card blocks instead of a grid; both layouts show the same
            // five columns.
            if (getClient().isPhone()) {
                // An empty result only adds the no-data notice; the chunk below is still built but
                // has no rows to render.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("客服名称", "Name_"));
                // The link supplier reads dataOut's current record, so each card gets its own code
                // and machine code only while the chunk is positioned on that row.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCusService.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.putParam("machineCode", dataOut.getString("MachineCode_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("客服帐号", "Code_"));
                block2.slot1(blockStyle.getRowString2("客服QQ", "Email_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString2("客服电话", "Tel_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("机器码", "MachineCode_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "客服帐号", "Code_", 2);
                new StringField(grid, "客服名称", "Name_", 4);
                new StringField(grid, "客服QQ", "Email_", 4);
                new StringField(grid, "客服电话", "Tel_", 4).setAlign("center");
                new StringField(grid, "机器码", "MachineCode_", 4).setAlign("center");
                OperaField opera = new OperaField(grid);
                // Each grid row links to modify with the same code and machineCode parameters as
                // the phone card link.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCusService.modify");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("machineCode", record.getString("MachineCode_"));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            // Shows the message once, then blanks it in the buffer so a refresh does not repeat
            // it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the add form; it validates and saves only when the request carries a non-empty opera
     * parameter, and on success hands off to modify.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusService", "客服人员维护");
        header.setPageTitle("新增客服人员");

        // 帮助资料
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请务实填写客服信息。");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmCusService.class.getSimpleName() + ".modify"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(TFrmCusService.class.getSimpleName() + ".append");
            search.setId("append");

            StringField fdCode = new StringField(search, "客服代码", "Code_");
            fdCode.setPlaceholder("客服代码不能为空");
            fdCode.setAutofocus(true);

            StringField fdName = new StringField(search, "客服名称", "Name_");
            fdName.setPlaceholder("客服名称不能为空");

            new StringField(search, "客服QQ", "Email_");
            new StringField(search, "客服电话", "Tel_");

            StringField fdMachineCode = new StringField(search, "机 器 码", "MachineCode_");
            fdMachineCode.setPlaceholder("机器码不能为空");
            // The save button submits the form by its id, "append", which must match setId above.
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            search.readAll();

            String code = fdCode.getString();
            String name = fdName.getString();
            String machineCode = fdMachineCode.getString();
            String submit = getRequest().getParameter("opera");
            // A first visit, with no opera parameter, just renders the empty form without
            // validation messages.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // Required fields are checked in the order code, name, machine code and only the first
            // missing one is reported; QQ and phone may be blank.
            if (code == null || "".equals(code)) {
                jspPage.setMessage("请输入客服代码");
                return jspPage;
            }
            if (name == null || "".equals(name)) {
                jspPage.setMessage("请输入客服名称");
                return jspPage;
            }
            if (machineCode == null || "".equals(machineCode)) {
                jspPage.setMessage("请输入机器码");
                return jspPage;
            }

            // The add action calls the service's modify method with the posted row, so creation
            // and update share one remote call.
            ServiceSign svr = AdminServices.SvrCustomerService.modify.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 添加成功
            buff.setValue("msg", String.format("新增客服【%s】成功！", name));
            buff.setValue("code", code);
            buff.setValue("machineCode", machineCode);
            return new RedirectPage(this, "TFrmCusService.modify");
        }
    }

    /**
     * Loads the record named by the buffered code, renders it for editing, and on a post with
     * opera validates and saves through the same modify service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusService", "客服人员维护");
        header.setPageTitle("修改客服信息");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The delete link carries no parameters; delete finds the record through the ".modify"
        // buffer instead.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setName("删除客服");
        url.setSite("TFrmCusService.delete");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmCusService.class.getSimpleName() + ".modify"})) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(TFrmCusService.class.getSimpleName() + ".modify");
            search.setId("modify");

            String code = jspPage.getValue(buff, "code");
            String machineCode = jspPage.getValue(buff, "machineCode");

            // Without a code there is nothing to download, so only the message is shown and no
            // fields are built.
            if ("".equals(code)) {
                jspPage.setMessage("客服代码为空，无法修改！");
                return jspPage;
            }

            ServiceSign svr = AdminServices.SvrCustomerService.download.callRemote(new CenterToken(this), DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();
            // The record is attached before the fields so they display the stored values; readAll
            // then overlays any posted values on top.
            search.setRecord(record);

            // Code is read-only because it identifies the record; a changed code would make the
            // save target a different record.
            new StringField(search, "客服代码", "Code_").setReadonly(true);

            StringField fdName = new StringField(search, "客服名称", "Name_");
            new StringField(search, "客服QQ", "Email_");
            new StringField(search, "客服电话", "Tel_");

            StringField fdMachineCode = new StringField(search, "机 器 码", "MachineCode_");
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify');", search.getId()));

            search.readAll();

            String name = fdName.getString();
            // The local machineCode is replaced by the posted value, and a successful save stores
            // it in the buffer so a later delete uses the edited machine code.
            machineCode = fdMachineCode.getString();

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // Code is not rechecked here because it is read-only and was already verified
                // non-empty above.
                if (name == null || "".equals(name)) {
                    jspPage.setMessage("请输入客服名称");
                    return jspPage;
                }
                if (machineCode == null || "".equals(machineCode)) {
                    jspPage.setMessage("请输入机器码");
                    return jspPage;
                }

                ServiceSign svr1 = AdminServices.SvrCustomerService.modify.callRemote(new CenterToken(this), search.current());
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }

                jspPage.setMessage("修改成功！");
                buff.setValue("machineCode", machineCode);

            }

            // Picks up a message left by append or by a failed delete, then clears it so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the record whose code and machine code are in the ".modify" buffer and always
     * answers with a redirect.
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // buff1 is the list page's buffer, used for messages shown after returning to the list;
        // buff2 is the edit page's buffer holding the keys.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmCusService.class.getSimpleName()});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), TFrmCusService.class.getSimpleName() + ".modify"})) {

            String code = jspPage.getValue(buff2, "code");
            // Either key missing means no record was selected through append or modify, so the
            // user is sent back to the list with an explanation.
            if ("".equals(code)) {
                buff1.setValue("msg", "缓存出错，客服代码为空，无法删除！");
                return new RedirectPage(this, "TFrmCusService");
            }
            String machineCode = jspPage.getValue(buff2, "machineCode");
            if ("".equals(machineCode)) {
                buff1.setValue("msg", "缓存出错，机器码为空，无法删除！");
                return new RedirectPage(this, "TFrmCusService");
            }

            ServiceSign svr = AdminServices.SvrCustomerService.delete.callRemote(new CenterToken(this),
                    DataRow.of("Code_", code, "MachineCode_", machineCode));
            // A service failure returns to the edit page, which still has its keys and shows this
            // message once.
            if (svr.isFail()) {
                buff2.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusService.modify");
            }

            // Clearing both keys makes a later visit to modify report an empty code instead of
            // reloading the deleted record.
            buff2.setValue("code", "");
            buff2.setValue("machineCode", "");
            buff1.setValue("msg", String.format("客服帐号【%s】删除成功！", code));
            return new RedirectPage(this, "TFrmCusService");
        }
    }

    /**
     * Dispatches the requested function id, such as "append", "modify" or "delete", through the
     * base form's default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
